/*
 * Interprets short-array command scripts that move and show entities, change camera and mode
 * values, and raise triggers, and loads a per-language font resource into parallel static glyph
 * tables. runScript steps one script per call, running commands until one sets a nonzero wait, and
 * it shares countdown, fireTarget, scriptFlags and the end-script indexes with every other script
 * through static fields. loadFontResource calls selectFontLocale to pick a path and bounds, then
 * readFontData fills the glyph arrays from the stream. Font loading runs again only when the
 * locale gives a different path.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Entity implements Runnable, PlayerListener
{
    public boolean armed;
    public static int cameraX;
    public static String[] messageLines;
    public static int storyIndex;
    public int delay;
    /**
     * One array per script index; runScript reads the header words and command stream described
     * below, and writes 0 into word 0 when a script finishes.
     */
    public static short[][] scripts;
    public static boolean busy2;
    /**
     * countdown and fireTarget are static, so only one script at a time can hold a pending jump;
     * opcode 14 sets both and runScript clears them.
     */
    public static short countdown;
    public static short fireTarget;
    public int currentSlot;
    public static int lastHit;
    /**
     * primaryEndScript and secondaryEndScript name the scripts whose last loop calls advance; both
     * are reset to -1 as soon as either one finishes.
     */
    public static int primaryEndScript;
    public static int secondaryEndScript;
    public static boolean canRestart;
    public boolean active;
    public boolean exploding;
    public boolean storyMode;
    public static byte mode;
    /**
     * Holds mode while opcode 10 forces mode to 4, so the value restored later is the one from
     * before the switch.
     */
    public static byte savedMode;
    public static Entity player;
    public static int cameraMode;
    public static int cutsceneId;
    public static int playerScript;
    public int facing;
    public static int stageNumber;
    public static int stageIndex;
    public Entity[] subSprites;
    public int posX;
    public int posY;
    public int baseX;
    public int shade;
    public int bottomIcon;
    public int restV;
    public int restBaseX;
    public int frameAttrV;
    public int targetX;
    public int targetY;
    public int cameraStep;
    public int posZ;
    public int actionId;
    public int stepValue;
    public int defaultValue;
    public int duration;
    public int fixedX;
    public int fixedY;
    public int errorCode;
    public int velocity;
    public Entity[] items;
    public Entity[] boxes;
    public Entity[] walls;
    public Entity[] helpers;
    public Entity[] deathSprites;
    public Entity[] endSprites;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int cameraZoom;
    public static int scriptFlags;
    public static int gravityFlag;
    public static int glyphCount;
    public static Image[] glyphImages;
    /**
     * Per-glyph run lengths; readFontData steps both its loops by these values, so one stream
     * record covers a whole run of glyph slots.
     */
    public static short[] glyphRuns;
    public static int upperStart;
    public static int upperEnd;
    public static int lowerStart;
    public static int lowerEnd;
    public static int upperCount;
    public static int lowerCount;
    public static int totalCount;
    public static char[] charTable;
    public static char[] charSetB;
    public static byte[] byteTable;
    public static char[][] charNames;
    public static byte[] widths;
    public static byte[] heights;
    public static byte[] advances;
    public static byte[] baselines;
    public static byte[] kernings;
    public static byte[][] charData;
    public static boolean[] flags;
    public static boolean[] boldFlags;
    public static byte[] lineSpacings;
    public static byte[] styles;
    /**
     * Path of the loaded font; selectFontLocale compares against it to decide whether a reload is
     * needed.
     */
    public static String fontPath;
    public short stateTimer;
    public static Player musicPlayer;
    public static String musicFile;
    public static int musicIndex;
    public static int tickCount;
    public byte[] extraData;
    public Graphics graphics;

    private void runScript(int index)
    {
        // The entity's own current slot is never stepped here, and a script whose read position is
        // 0 or below is treated as finished.
        if (index == currentSlot)
            return;
        // script header: [0] read position, [1] wait counter, [2] loops done, [5] loop limit; commands start at 7
        short[] script = scripts[index];
        if (script == null || script[0] <= 0)
            return;
        // A pending jump from opcode 14 fires only for the script that armed it and only when bit
        // 0x100 is set in scriptFlags; the read position moves to countdown words past the first
        // command, and a target past the end finishes the script.
        if (fireTarget == index && countdown > 0 && (scriptFlags & 0x100) != 0)
        {
            script[1] = 0;
            script[0] = (short) (countdown + 7);
            scriptFlags = 0;
            countdown = 0;
            if (script[0] >= script.length)
            {
                fireTarget = -1;
                script[0] = 0;
                return;
            }
            // While a message is still shown, the jump is taken but no command runs in this call.
            if (messageLines != null)
                return;
        }
        short opcode = 0;
        // The wait counter is decremented once per call and a command runs only when it drops from
        // 0 to -1; the command then stores its own wait. Example: a wait of 2 is cut to 1 straight
        // away, to 0 on the next call, and the command after it runs on the call after that. A
        // wait of 0 lets the next command run in the same call.
        while (--script[1] == -1)
        {
            if (busy2)
            {
                messageLines = null;
                busy2 = false;
            }
            // At the end, the loop count goes up; a limit of 0 or less repeats forever, otherwise
            // reaching the limit finishes the script. Any other end rewinds to the first command
            // with no wait.
            if (script[0] == script.length)
            {
                countdown = 0;
                fireTarget = -1;
                if (++script[2] >= script[5] && script[5] > 0)
                {
                    script[0] = 0;
                    if (index == primaryEndScript || index == secondaryEndScript)
                    {
                        boolean flag = false;
                        if (index == primaryEndScript)
                            flag = true;
                        primaryEndScript = -1;
                        secondaryEndScript = -1;
                        advance(flag);
                    }
                    return;
                }
                script[0] = 7;
                script[1] = 0;
            } else
            {
                // Once reading has passed the word that a pending jump would target, the jump is
                // dropped for every script.
                if (script[0] >= 7 + countdown)
                {
                    countdown = 0;
                    fireTarget = -1;
                }
            }
            // Each command is an opcode word, a wait word and then a fixed number of argument
            // words. Every case must consume exactly its own arguments or the next opcode is read
            // from the wrong word.
            opcode = script[script[0]++];
            script[1] = script[script[0]++];
            switch (opcode)
            {
                case 0:
                    active = false;
                    // Adding 10 moves a camera mode below 10 into a shifted range; opcode 3
                    // removes the shift again, except for modes 13 and 66.
                    if (cameraMode < 10)
                    {
                        cameraMode += 10;
                    }
                    short arg1 = script[script[0]++];
                    short arg2 = script[script[0]++];
                    // Shifting by 4 multiplies by 16, so tile 5 gives a target of 80.
                    targetX = arg1 << 4;
                    targetY = arg2 << 4;
                    cameraStep = script[script[0]++];
                    // A step of 0 or below is stored as the largest int.
                    if (cameraStep <= 0)
                    {
                        cameraStep = 0x7fffffff;
                    }
                    continue;
                case 1:
                    active = true;
                    cameraStep = script[script[0]++];
                    if (cameraStep <= 0)
                    {
                        cameraStep = 0x7fffffff;
                    }
                    continue;
                case 2:
                    arg1 = script[script[0]++];
                    scriptFlags = 0;
                    gravityFlag = 0;
                    player.errorCode = 0;
                    resetPlayer();
                    // Argument 1 also clears active, 2 also forbids restarting, and 3 forces
                    // camera mode 66; any other value only shifts the camera mode and leaves
                    // active unchanged.
                    switch (arg1)
                    {
                        case 1:
                            if (cameraMode < 10)
                                cameraMode += 10;
                            active = false;
                            break;
                        case 2:
                            if (cameraMode < 10)
                                cameraMode += 10;
                            active = false;
                            canRestart = false;
                            break;
                        case 3:
                            cameraMode = 66;
                            active = false;
                            break;
                        default:
                            if (cameraMode < 10)
                            {
                                cameraMode += 10;
                            }
                            break;
                    }
                    player.actionId = 0;
                    continue;
                case 3:
                    active = true;
                    canRestart = true;
                    // Mode 66, set by opcode 2 with argument 3, is cleared to 0 outright instead
                    // of being unshifted.
                    if (cameraMode == 66)
                    {
                        cameraMode = 0;
                        continue;
                    }
                    if (cameraMode >= 10 && cameraMode != 13)
                    {
                        cameraMode -= 10;
                    }
                    continue;
                case 4:
                    arg1 = script[script[0]++];
                    // skipped argument
                    script[0]++;
                    arg2 = script[script[0]++];
                    short arg3 = script[script[0]++];
                    short arg4 = script[script[0]++];
                    // The fifth argument word becomes the last parameter here, while opcode 22
                    // always passes 4 and sends its fifth word to cameraZoom instead.
                    showMessage(arg1, arg2, arg3, arg4);
                    continue;
                case 5:
                    delay = script[script[0]++];
                    busy2 = false;
                    scriptFlags = 0;
                    reset2();
                    continue;
                case 6:
                    lastHit = script[script[0]++];
                    continue;
                case 7:
                    // The position is the tile times 16, measured against cameraX.
                    frameAttrV = (script[script[0]++] << 4) - cameraX;
                    continue;
                case 8:
                    // The first argument is raised by one and the third is clamped at 0. Example:
                    // words 2 and 1 give row 3, so frameAttrV = 48 + 16 = 64 and baseX = 48 - 16 =
                    // 32.
                    int row = script[script[0]++] + 1;
                    // skipped argument
                    script[0]++;
                    if ((arg3 = script[script[0]++]) < 0)
                    {
                        arg3 = 0;
                    }
                    frameAttrV = (row << 4);
                    frameAttrV += (arg3 << 4);
                    baseX = (row << 4) - (arg3 << 4);
                    continue;
                case 9:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    // cameraX is added to baseX but subtracted from frameAttrV.
                    baseX = (arg1 << 4) + cameraX;
                    frameAttrV = (arg2 << 4) - cameraX;
                    cameraMinX = script[script[0]++];
                    cameraMinY = script[script[0]++];
                    cameraZoom = script[script[0]++];
                    continue;
                case 10:
                    boolean zoomedOut = false;
                    // Only the value 1 saves the current mode and forces mode 4; any other value
                    // restores the saved mode.
                    if (script[script[0]++] == 1)
                    {
                        zoomedOut = true;
                    }
                    if (zoomedOut)
                    {
                        savedMode = mode;
                        mode = 4;
                        continue;
                    }
                    mode = savedMode;
                    continue;
                case 11:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    // The wall's targetX is replaced only while it still equals its actionId.
                    if (walls[arg1].targetX == walls[arg1].actionId)
                    {
                        walls[arg1].targetX = arg2;
                    }
                    continue;
                case 12:
                    cameraMinX = script[script[0]++];
                    cameraMinY = script[script[0]++];
                    continue;
                case 13:
                    arg1 = script[script[0]++];
                    // Only an armed wall whose defaultValue is 0 is switched to script 2 and
                    // advanced; lastHit then records the index of the script that did it.
                    if (walls[arg1].defaultValue == 0)
                    {
                        if (walls[arg1].armed)
                        {
                            walls[arg1].setScript(2);
                            walls[arg1].advanceScript();
                            lastHit = index;
                        }
                    }
                    continue;
                case 14:
                    // Arms the jump checked at the top of runScript; the countdown counts words
                    // from the first command.
                    countdown = script[script[0]++];
                    fireTarget = (short) index;
                    continue;
                case 21:
                    frameAttrV = restV;
                    baseX = bottomIcon;
                    restBaseX = bottomIcon;
                    continue;
                case 22:
                    arg1 = script[script[0]++];
                    // skipped argument
                    script[0]++;
                    arg2 = script[script[0]++];
                    arg3 = script[script[0]++];
                    cameraZoom = script[script[0]++];
                    showMessage(arg1, arg2, arg3, 4);
                    continue;
                case 30:
                    // argument unused
                    script[0]++;
                    continue;
                case 31:
                    arg1 = script[script[0]++];
                    // One shade value goes to the first sub-sprite and to every end sprite.
                    this.subSprites[0].shade = arg1;
                    for (int i1 = 0; i1 < endSprites.length; i1++)
                    {
                        endSprites[i1].shade = arg1;
                    }
                    continue;
                case 40:
                    stageNumber = script[script[0]++];
                    // Stage numbers above 3 wrap stageIndex to 0. Example: stage 4 gives 3, which
                    // is reset to 0.
                    stageIndex = (stageNumber - 1);
                    if (stageIndex > 2)
                    {
                        stageIndex = 0;
                    }
                    continue;
                case 41:
                    boolean on = false;
                    if (script[script[0]++] == 1)
                    {
                        on = true;
                    }
                    // Hiding the player leaves active unchanged; camera mode 66 is cleared whether
                    // the player is shown or hidden.
                    player.setVisible(on);
                    if (on)
                    {
                        active = true;
                    }
                    if (cameraMode == 66)
                    {
                        cameraMode = 0;
                    }
                    continue;
                case 46:
                    int gLevel;
                    // A negative level number means the level after GameScreen.currentLevel.
                    if ((gLevel = script[script[0]++]) < 0)
                    {
                        gLevel = GameScreen.currentLevel + 1;
                    }
                    startLevel(gLevel, false);
                    continue;
                case 48:
                    boolean f = false;
                    // The argument 0 maps to advance(true) and any other value to advance(false).
                    if (script[script[0]++] == 0)
                    {
                        f = true;
                    }
                    advance(f);
                    continue;
                case 50:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    deathSprites[arg1].duration = arg2;
                    continue;
                case 53:
                    if (script[script[0]++] == 1)
                    {
                        exploding = true;
                    } else
                    {
                        exploding = false;
                    }
                    continue;
                case 54:
                    cutsceneId = script[script[0]++];
                    arg1 = script[script[0]++];
                    player.setScript(arg1);
                    player.advanceScript();
                    player.actionId = arg1;
                    playerScript = arg1;
                    // Tile coordinates become tile times 16 plus 16, and the third coordinate is
                    // masked to 0..255. Example: tile 3 gives x = 64.
                    int x = (script[script[0]++] << 4) + 16;
                    int y = (script[script[0]++] << 4) + 16;
                    int z = script[script[0]++] & 0xff;
                    // Facing is set to 3 when the target lies to the left, to 1 when it lies to
                    // the right, and is left unchanged when x is the same.
                    if (x < player.posX)
                    {
                        player.facing = 3;
                    } else if (x > player.posX)
                    {
                        player.facing = 1;
                    }
                    player.moveTo(x, y, (short) z);
                    continue;
                case 55:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    Entity gMover = deathSprites[arg1];
                    gMover.setScript(arg2);
                    gMover.advanceScript();
                    x = (script[script[0]++] << 4) + 16;
                    y = (script[script[0]++] << 4) + 16;
                    z = script[script[0]++] & 0xff;
                    gMover.moveTo(x, y, (short) z);
                    gMover.setVisible(true);
                    continue;
                case 56:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    gMover = deathSprites[arg1];
                    // The sprite is placed at once instead of moved: each fixed coordinate is the
                    // position shifted by 8. Example: tile 2 gives posX 48 and fixedX 12288.
                    // Motion, baseX and shade are reset first.
                    gMover.posX = (script[script[0]++] << 4) + 16;
                    gMover.posY = (script[script[0]++] << 4) + 16;
                    gMover.fixedX = gMover.posX << 8;
                    gMover.fixedY = gMover.posY << 8;
                    gMover.errorCode = 0;
                    gMover.velocity = 0;
                    gMover.baseX = 0;
                    gMover.shade = 0;
                    short pt;
                    // A negative facing word keeps the sprite's current facing.
                    if ((pt = script[script[0]++]) >= 0)
                    {
                        gMover.facing = pt;
                    }
                    gMover.setScript(arg2);
                    gMover.advanceScript();
                    gMover.setVisible(true);
                    gMover.stateTimer = 0;
                    continue;
                case 57:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    gMover = deathSprites[arg1];
                    // A negative script number hides the sprite and stops its motion instead of
                    // starting a script; the state timer restarts in both cases.
                    if (arg2 >= 0)
                    {
                        gMover.setScript(arg2);
                    } else
                    {
                        gMover.setVisible(false);
                        gMover.errorCode = 0;
                        gMover.velocity = 0;
                    }
                    gMover.stateTimer = 0;
                    continue;
                case 58:
                    arg1 = script[script[0]++];
                    if ((arg2 = script[script[0]++]) >= 0)
                    {
                        subSprites[arg1].setScript(arg2);
                    } else
                    {
                        subSprites[arg1].setVisible(false);
                    }
                    continue;
                case 59:
                    arg1 = script[script[0]++];
                    on = false;
                    if (script[script[0]++] == 1)
                    {
                        on = true;
                    }
                    subSprites[arg1].setVisible(on);
                    continue;
                case 60:
                    int gCameraMode = cameraMode;
                    cameraMode = script[script[0]++];
                    // Only a change away from camera mode 1 sends the second helper to script 2,
                    // and only when there are at least two helpers.
                    if (gCameraMode == 1 && gCameraMode != cameraMode)
                    {
                        if (helpers != null && helpers.length > 1)
                        {
                            helpers[1].setScript(2);
                        }
                    }
                    continue;
                case 65:
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    Entity gDrawBuffer = subSprites[arg1];
                    gDrawBuffer.setScript(arg2);
                    gDrawBuffer.advanceScript();
                    x = (script[script[0]++] << 4) + 16;
                    y = (script[script[0]++] << 4) + 16;
                    z = script[script[0]++] & 0xff;
                    gDrawBuffer.moveTo(x, y, (short) z);
                    gDrawBuffer.setVisible(true);
                    continue;
                case 70:
                    if (script[script[0]++] == 1)
                    {
                        storyMode = true;
                    } else
                    {
                        storyMode = false;
                    }
                    storyIndex = script[script[0]++];
                    // exploding always follows the new story mode value.
                    exploding = storyMode;
                    continue;
                case 99:
                    if (script[script[0]++] == 1)
                    {
                        restorePlayer(true);
                    } else
                    {
                        restorePlayer(false);
                    }
                    continue;
                case 100:
                    if (script[script[0]++] == 1)
                    {
                        applyPlayerState(true);
                    } else
                    {
                        applyPlayerState(false);
                    }
                    continue;
                case 101:
                    int mask;
                    // The read position is already past the opcode and wait words here, so a
                    // command at the first slot gives 9 and uses mask 1; any later command uses
                    // mask 4.
                    if (script[0] > 9)
                    {
                        mask = 4;
                    } else
                    {
                        mask = 1;
                    }
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    checkTrigger(items, arg1, arg2, mask);
                    playSound2(10);
                    continue;
                case 102:
                    if (script[0] > 8)
                    {
                        mask = 4;
                    } else
                    {
                        mask = 3;
                    }
                    arg1 = script[script[0]++];
                    arg2 = script[script[0]++];
                    // The item trigger and the sound happen only when the box trigger reports
                    // success, and the item is triggered only when the second argument is 0 or
                    // more.
                    if (checkTrigger(boxes, arg1, -1, mask))
                    {
                        if (arg2 >= 0)
                        {
                            checkTrigger(items, arg2, -1, 4);
                        }
                        playSound2(10);
                    }
                    continue;
                case 103:
                    // The player is placed at tile times 16 plus 8 across and tile times 16 down,
                    // and its fixed coordinates are the position shifted by 8. Its motion values
                    // are cleared.
                    player.posX = (script[script[0]++] << 4) + 8;
                    player.posY = (script[script[0]++] << 4);
                    player.fixedX = player.posX << 8;
                    player.fixedY = player.posY << 8;
                    player.errorCode = 0;
                    player.velocity = 0;
                    continue;
                case 104:
                    arg1 = script[script[0]++];
                    // Velocity scales the argument by -30.03 with integer division. Example: 2
                    // gives -6006 / 100 = -60.
                    int gRaiseDirection = (-arg1 * 3003) / 100;
                    player.velocity = gRaiseDirection;
                // Opcode 104 has no break, so it falls into default, which only continues; unknown
                // opcodes take no arguments.
                default:
                    continue;
            }
        }
    }


    public static void loadFontResource(Class owner)
    {
        // Nothing is read unless the locale maps to a different font path than the one already
        // stored.
        if (selectFontLocale())
        {
            InputStream stream = owner.getResourceAsStream(fontPath);
            try
            {
                // Any failure while reading is swallowed, and fontPath has already been updated,
                // so the same locale is not tried again on a later call.
                readFontData(new DataInputStream(stream));
            } catch (Exception exception)
            {
                // ignored: the font stays unloaded
            } finally
            {
                try
                {
                    // Closing is attempted even after a failed read, and its own failure is also
                    // ignored.
                    stream.close();
                } catch (Exception e)
                {
                }
            }
        }
    }

    private static boolean selectFontLocale()
    {
        byte languageIndex = GameScreen.languageIndex;
        // An index of -1 falls back to the first language code.
        if (languageIndex == -1)
        {
            languageIndex = 0;
        }
        String locale = GameScreen.languageCodes[languageIndex].toLowerCase();
        String newPath;
        if (locale.equals("el"))
        {
            newPath = "/font__el";
            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if (locale.equals("ru"))
        {
            newPath = "/font__ru";
            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else
        {
            // Locales other than el and ru share one pair of bounds, and their path is built from
            // the lowercased code.
            newPath = "/font__".concat(locale);
            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }
        // Each count is end minus start: the shared bounds give 25 and 25, 50 in total; ru gives
        // 31, 31 and 62; el gives 24, 24 and 48.
        upperCount = upperEnd - upperStart;
        lowerCount = lowerEnd - lowerStart;
        totalCount = upperCount + lowerCount;
        boolean changed = !newPath.equals(fontPath);
        if (changed && glyphImages != null && glyphImages.length > 0)
        {
            // On a path change the old glyph images are released in place; the array itself is
            // kept until readFontData replaces it.
            for (int i = glyphImages.length - 1; i > -1; i--)
            {
                glyphImages[i] = null;
            }
        }
        fontPath = newPath;
        return changed;
    }

    private static void readFontData(DataInputStream stream)
            throws IOException
    {
        // This repeat call only sets the bounds again: fontPath already matches, so it returns
        // false and clears no images.
        selectFontLocale();
        glyphCount = stream.readShort();
        glyphImages = new Image[glyphCount];
        glyphRuns = new short[glyphCount];
        GMIDlet.fontLoading = true;
        // The loop steps by the run length stored at index i, so each loadFrames call must leave a
        // positive value there or the loop never moves forward.
        for (int i = 0; i < glyphCount; i += glyphRuns[i])
        {
            GMIDlet.loadFrames(stream, glyphImages, glyphRuns, i, -1, false);
        }
        GMIDlet.fontLoading = false;
        charTable = stream.readUTF().toCharArray();
        charSetB = stream.readUTF().toCharArray();
        byteTable = new byte[stream.readShort()];
        if (byteTable.length > 0)
        {
            stream.readFully(byteTable, 0, byteTable.length);
        }
        int copies;
        int attributeCount;
        // This short is read only to keep the stream aligned and is discarded, as is the one after
        // the arrays are allocated.
        stream.readShort();
        Entity.charNames = new char[glyphCount][];
        heights = new byte[glyphCount];
        widths = new byte[glyphCount];
        advances = new byte[glyphCount];
        baselines = new byte[glyphCount];
        kernings = new byte[glyphCount];
        flags = new boolean[glyphCount];
        boldFlags = new boolean[glyphCount];
        charData = new byte[glyphCount][];
        styles = new byte[glyphCount];
        lineSpacings = new byte[glyphCount];
        stream.readShort();
        for (int i = 0; i < glyphCount; i++)
        {
            copies = glyphRuns[i];
            String name = stream.readUTF();
            charNames[i] = name.toCharArray();
            flags[i] = false;
            charData[i] = null;
            styles[i] = 0;
            // Each attribute is a tag byte and its value. A tag outside 0..8 reads no value, so
            // the stream has to hold only these tags to stay aligned.
            for (attributeCount = stream.readShort(); --attributeCount >= 0; )
            {
                switch (stream.readByte())
                {
                    case 0:
                        flags[i] = stream.readBoolean();
                        break;
                    case 1:
                        short length = stream.readShort();
                        charData[i] = new byte[length];
                        if (length > 0)
                        {
                            stream.readFully(charData[i]);
                        }
                        // The data block must hold at least five bytes. Its height, the sum of
                        // bytes 3 and 4, can be overridden by a tag 4 that comes later.
                        heights[i] = (byte) (charData[i][3] + charData[i][4]);
                        break;
                    case 2:
                        styles[i] = stream.readByte();
                        break;
                    case 3:
                        kernings[i] = stream.readByte();
                        break;
                    case 4:
                        heights[i] = stream.readByte();
                        break;
                    case 5:
                        advances[i] = stream.readByte();
                        break;
                    case 6:
                        baselines[i] = stream.readByte();
                        break;
                    case 7:
                        boldFlags[i] = stream.readByte() == 0 ? false : true;
                        break;
                    case 8:
                        lineSpacings[i] = stream.readByte();
                }
            }
            // A line spacing of 0 or below falls back to byte 2 of the data block, so a glyph
            // without a positive tag 8 value needs a tag 1 block.
            if (lineSpacings[i] <= 0)
            {
                lineSpacings[i] = charData[i][2];
            }
            // a run of glyphs shares the attributes of its first entry
            while (copies > 1)
            {
                // i moves forward inside the run, so the outer loop resumes after the run.
                // Example: a run of 3 at slot 4 reads one record, copies it to slots 5 and 6, and
                // the next record is for slot 7.
                i++;
                charNames[i] = charNames[i - 1];
                heights[i] = heights[i - 1];
                widths[i] = widths[i - 1];
                flags[i] = flags[i - 1];
                charData[i] = charData[i - 1];
                styles[i] = styles[i - 1];
                lineSpacings[i] = lineSpacings[i - 1];
                advances[i] = advances[i - 1];
                baselines[i] = baselines[i - 1];
                kernings[i] = kernings[i - 1];
                boldFlags[i] = boldFlags[i - 1];
                copies--;
            }
        }
    }
}
