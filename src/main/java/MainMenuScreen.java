/*
 * Runs the game's front end: onInit loads the splash, languages, saved record, the "/l" resource
 * table and the "/spr" form pool, then waits for loading to finish and starts the game. Static
 * fields hold player progress (unlocked levels, per-level frames, four stat bytes per level, bonus
 * level); readExtra and writeExtra serialize it, and recordResult and unlockLevel update it after
 * each level. createScreen builds menu forms by numeric id, and runAction maps action codes either
 * to another screen or to launchLevel. drawItem, afterPaint and clearBackground draw the extras on
 * those screens. onClose copies pool entries, so it must run only after the pool is filled.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends GameScreen
{
    /**
     * Number of unlocked levels, at least 1; index unlocked - 1 is the newest playable level.
     * unlockLevel caps it at 8, or at 2 when GameScreen.order is set.
     */
    public static int unlocked = 1;

    /**
     * Zero until a saved record or "/l" sets it; onInit allocates the per-level arrays only while
     * it is still zero, so sizes from a loaded record take priority.
     */
    public static int levelCount = 0;

    /**
     * Level index stored by launchLevel; recordResult writes its results at this index, and
     * assignTarget treats the value 20 specially.
     */
    public static int selectedIndex = 0;

    /**
     * Per-level offsets into GameScreen.titles (a level's name is titles[id + 11]); a negative
     * entry hides the level from group lists, and unlockLevel steps past it.
     */
    public static byte[] levelTitleIds;

    /**
     * Group index for each level; the group picks which of screens 69 to 72 lists the level and,
     * through titles[7 + group], the world title.
     */
    public static byte[] levelGroups;

    /**
     * Pool index from record type 0 of "/l"; while it stays -1, onClose and releaseAll leave
     * firstForm alone.
     */
    public static int firstSlot = -1;

    /**
     * Pool index from record type 1 of "/l", or -1 when that record is absent.
     */
    public static int focusMarkerSlot = -1;

    /**
     * Form built from pool entry firstSlot by onClose and cleared by releaseAll.
     */
    public static Form firstForm;

    /**
     * Pool index read from "/l"; the form at this slot becomes readyForm.
     */
    public static int readySlot;

    /**
     * Built once by onClose while null and drawn by afterPaint on screen 5.
     */
    public static Form readyForm;

    /**
     * Pool index read from "/l" for the two badge forms.
     */
    public static int badgeSlot;

    /**
     * Null until onClose builds it and again after releaseAll; afterPaint checks for null before
     * moving or drawing.
     */
    public static Form[] badges;

    /**
     * Frames of the best run per level; 0 means the level has never been completed, which is the
     * test recordResult uses.
     */
    public static int[] levelBestFrames;

    /**
     * Per-level target frames; -1 marks a level finished in mode 1, 3 or 8, whose goals live in
     * levelStats, and 0 marks an unplayed level.
     */
    public static int[] levelTargetFrames;

    /**
     * Four bytes per level at offset index * 4, filled by recordResult and read by countGoals.
     */
    public static byte[] levelStats;

    /**
     * Set by unlockLevel when a new level opens; assignTarget uses it to send the result screen on
     * to the next level or world.
     */
    public static boolean newlyUnlocked = false;

    /**
     * Highest bonus level reached, set by unlockLevel only for values 27 to 31; 0 means none, and
     * runAction then shows a text screen instead of the bonus list.
     */
    public static int bonusLevel = 0;

    /**
     * Wrapped rank text built when screen 68 is created and drawn line by line by afterPaint for
     * that screen.
     */
    public String[] rankLines = null;

public MainMenuScreen(final GMIDlet dlet)
{
    super(dlet);
}

public void onClose()
{
    super.onClose();
    // firstForm is rebuilt on every call, while readyForm and badges are built only while null;
    // releaseAll nulls badges so the next call rebuilds them.
    if (firstSlot >= 0)
    {
        firstForm = new Form(Form.pool[firstSlot]);
        firstForm.markDirty();
        firstForm.setVisible(true);
        firstForm.setScript(0);
        Form.lock(firstSlot);
    }
    if (readyForm == null)
    {
        readyForm = new Form(Form.pool[readySlot]);
        readyForm.markDirty();
        readyForm.setVisible(true);
        readyForm.setScript(0);
        // Unlike firstForm, readyForm is advanced one script step right after its script is set.
        readyForm.advanceScript();
        Form.lock(readySlot);
    }
    if (badges == null)
    {
        // Two copies of one form with variants 0 and 1; afterPaint moves only copy 0.
        badges = new Form[2];
        // badges[0] uses the pool entry itself, while badges[1] is constructed from it, so moving
        // badges[0] moves the pool form as well.
        badges[0] = Form.pool[badgeSlot];
        badges[0].markDirty();
        badges[0].setVisible(true);
        badges[0].setScript(0);
        badges[0].advanceScript();
        badges[1] = new Form(Form.pool[badgeSlot]);
        badges[1].markDirty();
        badges[1].setVisible(true);
        badges[1].setScript(1);
        badges[1].advanceScript();
        Form.lock(badgeSlot);
    }
    Form.releaseUnusedImages();
}

/**
 * Builds the resource name by appending the current language suffix to prefix, so "/title__" gives
 * one file per language. Any exception, including a missing resource, returns null, which is why
 * onSplashEnd checks the title image before drawing it.
 */
public Image loadImage(final String prefix)
{
    try
    {
        return GMIDlet.loadImage(new DataInputStream(getClass().getResourceAsStream(prefix + GameScreen.languages[GameScreen.currentLanguage])));
    }
    catch (Exception ex) {}
    return null;
}

/**
 * Releases firstForm and the badges and unlocks their slots; readyForm and readySlot stay as they
 * are. Because badges becomes null, the next onClose rebuilds both badge forms.
 */
public static void releaseAll()
{
    if (firstSlot >= 0)
    {
        firstForm = null;
        Form.unlock(firstSlot);
    }
    if (badgeSlot >= 0)
    {
        badges = null;
        Form.unlock(badgeSlot);
    }
    Form.releaseUnusedImages();
}

/**
 * Loads everything in a fixed order: splash, languages, the saved record, menus, the "/l" table,
 * the "/spr" pool, then text. Any exception in the outer block ends onInit silently and leaves the
 * remaining steps undone.
 */
public void onInit()
{
    final long startTime = System.currentTimeMillis();
    super.phase = -3;
    loadSplash();
    loadLanguages();
    readRecord();
    initMenus();
    try
    {
        // The title image is loaded before initImages; slot 0 is still read from the stream below
        // so that the stream stays aligned, and then it is replaced by this image.
        final Image titleImage = this.loadImage("/title__");
        final DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/l"));
        final byte imageCount = input.readByte();
        // One header byte is read and discarded.
        input.readByte();
        GMIDlet.initImages(imageCount);
        int nextImage = 0;
        GMIDlet.loadImageAt(input, nextImage++);
        GMIDlet.images[0] = titleImage;
        GMIDlet.loadImageAt(input, nextImage++);
        while (nextImage < imageCount)
        {
            GMIDlet.loadImageAt(input, nextImage++);
        }
        if (!GameScreen.order)
        {
            // Image 3 is the demo badge, drawn only when GameScreen.order (the demo flag) is set.
            GMIDlet.images[3] = null;
        }
        (GMIDlet.fontIndices = new int[2])[0] = 0;
        // Both font index entries are 0.
        GMIDlet.fontIndices[1] = GMIDlet.fontIndices[0];
        if (MainMenuScreen.levelCount == 0)
        {
            // The count byte is always consumed, but it sizes the arrays only when no saved record
            // has set levelCount; otherwise the else branch discards it.
            levelBestFrames = new int[MainMenuScreen.levelCount = input.readByte()];
            levelTargetFrames = new int[MainMenuScreen.levelCount];
            levelStats = new byte[MainMenuScreen.levelCount * 4];
        }
        else
        {
            input.readByte();
        }
        Form.loadSounds(input);
        // readShort calls whose values are not kept skip fields of the table, keeping the stream
        // aligned with the later fields.
        input.readShort();
        Form.playerType = input.readByte();
        Form.bulletType = input.readByte();
        input.readShort();
        // The unsigned byte is shifted left by 5 in total, so a stored 3 gives a speed of 96.
        Form.bulletSpeed = (input.readByte() & 0xFF) << 1 << 4;
        Form.maxHitCount = input.readByte();
        Form.hitRange = input.readByte();
        // Both arrays are length-prefixed by a short, and readFully fills each one completely or
        // throws.
        MainMenuScreen.levelTitleIds = new byte[input.readShort()];
        input.readFully(MainMenuScreen.levelTitleIds);
        MainMenuScreen.levelGroups = new byte[input.readShort()];
        input.readFully(MainMenuScreen.levelGroups);
        MainMenuScreen.readySlot = input.readByte();
        MainMenuScreen.badgeSlot = input.readByte();
        // Each record is a tag byte followed by one payload byte for tags 0 and 1; any other tag
        // reads no payload.
        int recordCount = input.readShort();
        while (--recordCount >= 0)
        {
            switch (input.readByte())
            {
                case 0:
                {
                    MainMenuScreen.firstSlot = input.readByte();
                    break;
                }
                case 1:
                {
                    MainMenuScreen.focusMarkerSlot = input.readByte();
                    break;
                }
            }
        }
        // Each skipped entry is four bytes: two single bytes and a short.
        final short skipCount = input.readShort();
        for (int i = 0; i < skipCount; ++i)
        {
            input.readByte();
            input.readByte();
            input.readShort();
        }
        input.close();
        // "/spr" holds an unsigned sprite count, a glyph map, a short form count, then one frame
        // block per form. Each form gets its pool index in cameraY, and advanceSplash runs after
        // each one to keep the splash moving. An exception stops loading at the failing form but
        // is swallowed, and the finally block still closes the stream.
        final InputStream stream = getClass().getResourceAsStream("/spr");
        try
        {
            final DataInputStream spriteStream = new DataInputStream(stream);
            final int spriteCount = spriteStream.readByte() & 0xFF;
            Form.allocSprites(spriteCount);
            Form.readGlyphMap(spriteStream);
            final short formCount = spriteStream.readShort();
            Form.allocate(formCount);
            for (int j = 0; j < formCount; ++j)
            {
                final Form form = new Form((byte) 0);
                form.cameraY = j;
                form.readFrames(spriteStream);
                Form.pool[j] = form;
                advanceSplash(startTime);
            }
        }
        catch (Exception ex) {}
        finally
        {
            try
            {
                stream.close();
            }
            catch (Exception ex) {}
        }
        GameScreen.loadText();
        // onClose runs here, after the pool is filled, because it builds readyForm and badges from
        // Form.pool entries.
        onClose();
        createScreen(4, null);
        // Polls every 20 ms until the phase reaches 2, which ends loading.
        while (super.phase != 2)
        {
            advanceSplash(startTime);
            try
            {
                Thread.sleep(20L);
            }
            catch (Exception ex) {}
        }
        // Clears any key recorded during the wait before the game starts.
        super.pendingKey = 0;
        startGame();
        // Dropping image 1 makes onSplashEnd return at once from now on.
        GMIDlet.images[1] = null;
    }
    catch (Exception ex) {}
}

/**
 * Reads progress in the same order writeExtra writes it and reallocates all three per-level arrays
 * from the stored count, replacing any sizes from "/l". An exception part way through is swallowed
 * and leaves the fields read so far in place.
 */
public void readExtra(final DataInputStream input)
{
    try
    {
        MainMenuScreen.unlocked = input.readByte();
        MainMenuScreen.levelBestFrames = new int[MainMenuScreen.levelCount = input.readByte()];
        MainMenuScreen.levelTargetFrames = new int[MainMenuScreen.levelCount];
        MainMenuScreen.levelStats = new byte[MainMenuScreen.levelCount * 4];
        // linkType is the running score total; recordResult adds Form.score to it after each
        // level.
        GameScreen.linkType = input.readInt();
        for (int i = 0; i < MainMenuScreen.levelBestFrames.length; ++i)
        {
            MainMenuScreen.levelBestFrames[i] = input.readInt();
            MainMenuScreen.levelTargetFrames[i] = input.readInt();
        }
        // Four bytes per level, matching levelStats as it is allocated above.
        input.readFully(MainMenuScreen.levelStats);
        // Stored as one byte; unlockLevel keeps it at 31 or below.
        MainMenuScreen.bonusLevel = input.readByte();
    }
    catch (Exception ex) {}
}

/**
 * Field order must match readExtra exactly: unlocked, count, points, width/height pairs, the byte
 * block, bonusLevel.
 */
public void writeExtra(final DataOutputStream output)
{
    try
    {
        // unlocked and levelCount are written as single bytes, and readExtra reads them back with
        // readByte.
        output.writeByte((byte)MainMenuScreen.unlocked);
        output.writeByte((byte)MainMenuScreen.levelCount);
        output.writeInt(GameScreen.linkType);
        // The loop runs over levelBestFrames.length, which equals levelCount whenever both were
        // set together in onInit or readExtra.
        for (int i = 0; i < MainMenuScreen.levelBestFrames.length; ++i)
        {
            output.writeInt(MainMenuScreen.levelBestFrames[i]);
            output.writeInt(MainMenuScreen.levelTargetFrames[i]);
        }
        output.write(MainMenuScreen.levelStats);
        output.writeByte(MainMenuScreen.bonusLevel);
    }
    catch (Exception ex) {}
}

/**
 * Expects at least three characters, each digit mapped by subtracting '0' and masking to 0..255. A
 * third character '0' jumps straight to the level named by the first two digits if it exists. '*'
 * maps to a nonzero value, so "12*" and "11*" fall through to the later branches.
 */
public void onTextInput(final String code)
{
    final short lastDigit = (short)(code.charAt(2) - '0' & 0xFF);
    // E.g. "070" gives level 7 and lastDigit 0.
    final short level = (short)(10 * (code.charAt(0) - '0' & 0xFF) + (code.charAt(1) - '0' & 0xFF));
    if (lastDigit == 0)
    {
        if (level < MainMenuScreen.levelCount)
        {
            GameScreen.currentLevel = level;
            Form.paused = false;
            this.launchLevel();
        }
    }
    else if (code.equals("12*"))
    {
        // Passing unlocked opens the next level exactly as finishing the newest level would,
        // including the demo and cap rules.
        unlockLevel(MainMenuScreen.unlocked);
    }
    else if (code.equals("11*"))
    {
        // Opens the first eight levels, then steps back while the newest level has a negative
        // title id, so the newest unlocked level always has a title.
        MainMenuScreen.unlocked = 8;
        while (MainMenuScreen.levelTitleIds[MainMenuScreen.unlocked - 1] < 0)
        {
            --MainMenuScreen.unlocked;
        }
    }
}

/**
 * Skips the base refresh while loopState is 2; launchLevel sets loopState to 4, which refreshes
 * normally.
 */
public void refresh()
{
    if (super.loopState == 2)
    {
        return;
    }
    super.refresh();
}

/**
 * Draws the splash from loaded images and returns at once when image 1 is gone, which onInit
 * ensures once loading is over.
 */
public void onSplashEnd()
{
    final Image background = GMIDlet.images[1];
    if (background == null)
    {
        return;
    }
    final int screenWidth = GameScreen.screenWidth;
    final int screenHeight = GameScreen.screenHeight;
    // Uses the same fill color as the header band in clearBackground.
    GameScreen.graphics.setColor(1179725);
    GameScreen.graphics.fillRect(0, 0, screenWidth, screenHeight);
    final int centerX = screenWidth >> 1;
    // The background is centered on the screen, the header image is drawn at (10, 5), and the
    // title image is centered horizontally 130 pixels down.
    GameScreen.graphics.drawImage(background, centerX, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
    final Image headerImage = GMIDlet.images[11];
    if (headerImage != null)
    {
        GameScreen.graphics.drawImage(headerImage, 10, 5, Graphics.TOP | Graphics.LEFT);
    }
    final Image titleImage = GMIDlet.images[0];
    if (titleImage != null)
    {
        GameScreen.graphics.drawImage(titleImage, centerX, 130, Graphics.TOP | Graphics.HCENTER);
    }
    if (GameScreen.order)
    {
        // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the demo badge sits in the screen's
        // top-right corner.
        GMIDlet.drawImageAt(3, GameScreen.screenWidth, 0, 24);
    }
}

public void drawItem(final Graphics graphics, final int frameStyle, final Form menu, final MenuItem item, final boolean focused)
{
    super.drawItem(graphics, frameStyle, menu, item, focused);
    // Action code 500 marks the done-count entry built on screen 9; the badge and a bar of countGoals()
    // are drawn beside it.
    if (item.actionCode == 500)
    {
        // badges[0] is placed 5 pixels from the left and 27 pixels below the entry's top, then
        // drawn at once, so each frame redraws it in this spot.
        MainMenuScreen.badges[0].moveTo(5, item.offsetY + 27, (short) 0);
        MainMenuScreen.badges[0].drawAt(0, 0);
        // countGoals is recomputed on every draw, so the bar always shows current progress.
        Form.drawProgressBar(13, countGoals(), 16, 14, 13, 94, 6404091, 4555680, 13548964, 13259264, 15625984, 11590653, 4018539, 0);
    }
    // Underlines the selected item except on screen 7, and the last item of screen 9 when
    // Form.baseUrl is set.
    if ((focused && super.activeScreen.rightBound != 7) || (Form.baseUrl != null && super.activeScreen.rightBound == 9 && item == super.activeScreen.menuItems.elementAt(super.activeScreen.menuItems.size() - 1)))
    {
        // The red color is set in every matching case, but the line is drawn only once
        // GameScreen.strings is loaded.
        graphics.setColor(16711680);
        final int underlineY = item.offsetY + item.getHeight();
        if (GameScreen.strings != null)
        {
            graphics.drawLine(0, underlineY, item.getWidth(), underlineY);
        }
    }
}

/**
 * Draws overlays by screen id after the menu paint: the ready form on screen 5 and the level
 * results on screen 68.
 */
public void afterPaint()
{
    final Graphics graphics = GMIDlet.graphics;
    switch (super.activeScreen.rightBound)
    {
        case 5:
        {
            if (MainMenuScreen.readyForm != null)
            {
                // Subtracting the graphics translation keeps the form 35 pixels below the visible
                // top even when the screen content is scrolled.
                MainMenuScreen.readyForm.moveTo(0, -graphics.getTranslateY() + 35, (short) 0);
                MainMenuScreen.readyForm.drawAt(0, 0);
            }
            break;
        }
        case 68:
        {
            // Each line after the first title advances by the font spacing plus 2 pixels.
            int fontHeight = Form.getSpacing(0);
            final int lineStep = Form.getSpacing(0) + 2;
            // Modes 1, 3 and 8 are counting modes; all others are timed, and only timed levels can
            // earn the time badge.
            final boolean timedLevel = Form.mode != 1 && Form.mode != 3 && Form.mode != 8;
            Form.drawText(0, GameScreen.titles[6], 0, 0, Graphics.TOP | Graphics.LEFT);
            int lineY = fontHeight;
            for (int i = 0; i < this.rankLines.length; ++i)
            {
                Form.drawText(0, this.rankLines[i], 0, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += lineStep;
            }
            final int timeY = lineY + fontHeight;
            // levelFrames * 70 / 1024 gives seconds, e.g. 1755 gives 119, shown as 1:59.
            final int totalSeconds = Form.levelFrames * 70 >> 10;
            final int seconds = totalSeconds % 60;
            final int minutes = totalSeconds / 60;
            Form.drawText(0, GameScreen.titles[32], 0, timeY, Graphics.TOP | Graphics.LEFT);
            final StringBuffer text = new StringBuffer().append("");
            String separator;
            // Seconds below 10 get a leading zero, e.g. 125 seconds shows as 2:05.
            if (seconds < 10)
            {
                separator = ":0";
            }
            else
            {
                separator = ":";
            }
            Form.drawText(0, text.append(minutes).append(separator).append(seconds).toString(), 100, timeY, Graphics.TOP | Graphics.RIGHT);
            // The same badges[0] is moved for each goal met, in the order time, foes, pickups, so
            // it ends up beside the last line whose goal was met.
            if (timedLevel && Form.levelFrames <= Form.targetFrames && MainMenuScreen.badges != null)
            {
                MainMenuScreen.badges[0].moveTo(110, timeY + 15, (short) 0);
            }
            int countY = timeY + lineStep;
            if (Form.foeTotal > 0)
            {
                Form.drawText(0, GameScreen.titles[34], 0, countY, Graphics.TOP | Graphics.LEFT);
                Form.drawText(0, new StringBuffer().append(Form.foeCount).append("/").append(Form.foeTotal).toString(), 100, countY, Graphics.TOP | Graphics.RIGHT);
                if (MainMenuScreen.badges != null && Form.foeCount == Form.foeTotal)
                {
                    MainMenuScreen.badges[0].moveTo(110, countY + 15, (short) 0);
                }
                countY += lineStep;
            }
            if (Form.pickupTotal > 0)
            {
                Form.drawText(0, GameScreen.titles[35], 0, countY, Graphics.TOP | Graphics.LEFT);
                Form.drawText(0, new StringBuffer().append(Form.pickupCount).append("/").append(Form.pickupTotal).toString(), 100, countY, Graphics.TOP | Graphics.RIGHT);
                if (MainMenuScreen.badges != null && Form.pickupCount == Form.pickupTotal)
                {
                    MainMenuScreen.badges[0].moveTo(110, countY + 15, (short) 0);
                }
            }
            // Both badges are drawn here; badges[1] is never moved by this method and stays where
            // it was last placed.
            if (MainMenuScreen.badges != null)
            {
                for (int j = 0; j < MainMenuScreen.badges.length; ++j)
                {
                    MainMenuScreen.badges[j].drawAt(0, 0);
                }
            }
            break;
        }
    }
}

/**
 * Always clears to white. Screen 10 stops there, while every other screen gets the header band,
 * the header image and, in the demo, the demo badge.
 */
public void clearBackground()
{
    final Graphics graphics = GMIDlet.graphics;
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    if (super.activeScreen.rightBound == 10)
    {
        return;
    }
    graphics.setColor(1179725);
    graphics.fillRect(0, 0, GameScreen.screenWidth, 34);
    GMIDlet.drawImageAt(11, 14, 2, Graphics.TOP | Graphics.LEFT);
    if (GameScreen.order)
    {
        GMIDlet.drawImageAt(3, GameScreen.screenWidth, 0, 24);
    }
    // Screens with flag 0x100 and screen 67 keep only the 34-pixel band. Screen 9 sets 0x100 among
    // its flags, so only screen 5 reaches the 70-pixel band below.
    if ((super.activeScreen.flags & 0x100) == 0 && super.activeScreen.rightBound != 67)
    {
        if (super.activeScreen.rightBound == 5)
        {
            graphics.setColor(1179725);
            graphics.fillRect(0, 0, GameScreen.screenWidth, 70);
            graphics.setColor(16777215);
            graphics.fillRect(0, 70, GameScreen.screenWidth, GameScreen.screenHeight - 70);
            if (GameScreen.order)
            {
                GMIDlet.drawImageAt(3, GameScreen.screenWidth, 0, 24);
            }
        }
    }
}

/**
 * The base class gets the first chance at an id, and only a null result falls through to the cases
 * here. An id handled by neither returns null.
 */
public Form createScreen(final int id, final Form parent)
{
    Form screen = super.createScreen(id, parent);
    if (screen != null)
    {
        return screen;
    }
    switch (id)
    {
        case 5:
        {
            screen = new Form(this.getWidth() - 4, this.getHeight(), -1, -1, id);
            screen.flags |= 0x1;
            screen.frameIndex = 17;
            // The delay is half the main form's posX plus 2.
            screen.delay = (super.mainForm.posX >> 1) + 2;
            screen.currentSlot = 80;
            screen.addTextContent(1, 31, null);
            final int levelType;
            // The level title item is added only when the current level has a nonnegative title
            // id.
            if ((levelType = MainMenuScreen.levelTitleIds[GameScreen.currentLevel]) >= 0)
            {
                final MenuItem titleItem = new MenuItem(1, -1, GameScreen.titles[levelType + 11]);
                titleItem.font = 0;
                screen.addItem(titleItem);
            }
            screen.resetSelection();
            break;
        }
        case 66:
        {
            screen = new Form(GameScreen.screenWidth - 4, GameScreen.screenHeight, 0, -1, id);
            screen.flags |= 0x20000;
            screen.frameIndex = 17;
            screen.delay = (super.mainForm.posX >> 1) + 2;
            screen.addContent(1, "EVAS").titleId = 38;
            screen.closeItem = null;
            screen.backItem = null;
            screen.resetSelection();
            break;
        }
        case 9:
        {
            // Builds the statistics screen: the score total, the goal-count entry that drawItem
            // decorates, and the rank text.
            screen = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
            screen.flags |= 0x109;
            screen.addContent(1, new StringBuffer().append(GameScreen.strings[32]).append(":").toString());
            screen.addContent(1, Integer.toString(GameScreen.linkType)).font = 0;
            final int doneCount = countGoals();
            final MenuItem entry = screen.addContent(1, new StringBuffer().append(GameScreen.titles[5]).append(":").toString());
            entry.actionCode = 500;
            entry.offsetY = 0;
            // rankIndex maps the goal count to a titles row, e.g. 14 goals give (13 * 5) / 13 = 5.
            final int row = rankIndex(doneCount);
            screen.addContent(1, new StringBuffer().append(GameScreen.titles[6]).append(":").toString()).offsetY = 9;
            final String[] lines = Form.wrapText(GameScreen.titles[row], this.getWidth() - 4, 0);
            // Records where the wrapped lines will start in menuItems so that only those items get
            // font 0.
            final int firstLine = screen.menuItems.size();
            screen.addContent(2, lines);
            for (int i = 0; i < lines.length; ++i)
            {
                final MenuItem lineItem = (MenuItem) screen.menuItems.elementAt(i + firstLine);
                lineItem.font = 0;
            }
            // Only when Form.baseUrl is set does the screen get a label item and a close item with
            // action 59 and image 16.
            if (Form.baseUrl != null)
            {
                final MenuItem communityLabel = new MenuItem(1, 60);
                // Shifting left by 2 makes the label's offset four times its default.
                communityLabel.offsetY <<= 2;
                communityLabel.font = 0;
                screen.addItem(communityLabel);
                final MenuItem communityItem = new MenuItem(4, null, GMIDlet.images[16]);
                communityItem.titleId = 60;
                communityItem.actionCode = 59;
                screen.closeItem = communityItem;
            }
            screen.backItem = new MenuItem(3, 14, super.mainForm);
            screen.listener = this;
            screen.resetSelection();
            break;
        }
        case 67:
        {
            screen = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
            screen.flags |= 0x1;
            screen.listener = this;
            screen.backItem = new MenuItem(3, 14, super.mainForm);
            // The first entry depends on progress: action 57 in the demo once two levels are open,
            // 151 (play the newest level) below 8 levels, and otherwise 501, which opens the reset
            // screen 78.
            if (GameScreen.order && MainMenuScreen.unlocked >= 2)
            {
                screen.addItemWithValue(new MenuItem(0, 6), 57);
            }
            else if (MainMenuScreen.unlocked < 8)
            {
                screen.addItemWithValue(new MenuItem(0, 6), 151);
            }
            else
            {
                screen.addItemWithValue(new MenuItem(0, 61), 501);
            }
            // Adds one entry per group up to the newest level's group; e.g. group 2 gives three
            // entries with actions 152 to 154, which runAction maps to screens 69 to 71.
            for (int groupCount = MainMenuScreen.levelGroups[MainMenuScreen.unlocked - 1] + 1, group = 0; group < groupCount; ++group)
            {
                screen.addItemWithValue(new MenuItem(0, -1, GameScreen.titles[group + 7]), group + 152);
            }
            screen.resetSelection();
            break;
        }
        case 68:
        {
            (screen = new Form(GameScreen.screenWidth - 4, GameScreen.screenHeight, 0, -1, id)).closeItem = new MenuItem(0, 6);
            if (GameScreen.order && GameScreen.extraFlag)
            {
                GameScreen.extraFlag = false;
                screen.closeItem.actionCode = 57;
            }
            else if (MainMenuScreen.unlocked == 8)
            {
                // With all eight levels open, there is no next level to offer, so the back item is
                // removed and close uses action 6.
                screen.closeItem.actionCode = 6;
                screen.backItem = null;
            }
            else
            {
                assignTarget(screen);
            }
            screen.listener = this;
            screen.resetSelection();
            final int row = rankIndex(countGoals());
            // The rank text is wrapped 4 pixels narrower than on screen 9 and kept for afterPaint.
            this.rankLines = Form.wrapText(GameScreen.titles[row], this.getWidth() - 8, 0);
            break;
        }
        case 69:
        case 70:
        case 71:
        case 72:
        {
            // Ids 69 to 72 map to groups 0 to 3.
            final int group = id - 69;
            screen = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
            screen.flags |= 0x1;
            screen.listener = this;
            screen.backItem = new MenuItem(0, 14);
            // Action 12 returns to screen 74 while one level is unlocked, otherwise to the level
            // list 67.
            screen.backItem.actionCode = 12;
            // Lists only unlocked levels of this group whose title id is nonnegative; action 100 +
            // k launches level k through runAction.
            for (int k = 0; k < MainMenuScreen.unlocked; ++k)
            {
                if (MainMenuScreen.levelGroups[k] == group)
                {
                    final int levelType = MainMenuScreen.levelTitleIds[k];
                    if (levelType >= 0)
                    {
                        screen.addItemWithValue(new MenuItem(0, -1, GameScreen.titles[levelType + 11]), k + 100);
                    }
                }
            }
            screen.resetSelection();
            break;
        }
        case 76:
        {
            screen = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
            screen.flags |= 0x1;
            screen.addContent(1, GameScreen.titles[31]);
            screen.listener = this;
            screen.closeItem = new MenuItem(0, 6);
            // assignTarget chooses the close and back actions as it does for the result screen.
            assignTarget(screen);
            screen.resetSelection();
            break;
        }
        case 73:
        {
            screen = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
            screen.flags |= 0x1;
            screen.listener = this;
            screen.backItem = new MenuItem(3, 14, parent);
            // Four entries with actions 157 to 160, which runAction maps to screen ids 14 to 17.
            for (int l = 0; l < 4; ++l)
            {
                screen.addItemWithValue(new MenuItem(0, -1, GameScreen.titles[l + 25]), l + 157);
            }
            screen.resetSelection();
            break;
        }
        case 74:
        {
            screen = new Form(GameScreen.screenWidth - 4, GameScreen.screenHeight, 0, -1, id);
            screen.frameIndex = 17;
            screen.delay = GameScreen.screenWidth >> 1;
            // Shows the title of the newest level's group; its close action 151 then launches that
            // level.
            final MenuItem worldTitle = new MenuItem(1, -1, GameScreen.titles[7 + MainMenuScreen.levelGroups[MainMenuScreen.unlocked - 1]]);
            worldTitle.offsetY = GameScreen.screenHeight >> 2;
            worldTitle.font = 0;
            screen.addItem(worldTitle);
            screen.closeItem = new MenuItem(0, 6);
            screen.closeItem.actionCode = 151;
            screen.listener = this;
            screen.resetSelection();
            break;
        }
        case 78:
        {
            (screen = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id)).frameIndex = 17;
            // Delay is half of the new form's posX.
            screen.delay = screen.posX / 2;
            screen.addContent(2, GameScreen.strings[62]);
            final MenuItem resetItem = new MenuItem(0, 23, super.mainForm);
            // Action 502 wipes saved progress and then falls through to the level screen.
            resetItem.actionCode = 502;
            screen.closeItem = resetItem;
            screen.backItem = new MenuItem(3, 24, parent);
            screen.listener = this;
            screen.resetSelection();
            break;
        }
        case 75:
        {
            screen = new Form(this.getWidth() - 4, this.getHeight(), 0, -1, id);
            screen.flags |= 0x1;
            // Lists bonus entries 0 to bonusLevel - 26 inclusive, e.g. bonusLevel 28 gives three
            // entries with actions 161 to 163.
            final int lastBonus = MainMenuScreen.bonusLevel - 26;
            for (int bonus = 0; bonus <= lastBonus; ++bonus)
            {
                screen.addItemWithValue(new MenuItem(0, -1, new StringBuffer().append(GameScreen.titles[30]).append(" ").append(bonus + 0).toString()), bonus + 161);
            }
            screen.listener = this;
            screen.backItem = new MenuItem(3, 14, super.mainForm);
            screen.resetSelection();
            break;
        }
    }
    return screen;
}

/**
 * Sets the close and back actions of a result-style screen. After a fresh unlock, close goes to
 * the world intro (156) when the newest level starts a new group and straight to that level (151)
 * otherwise, while back returns to the level list (150).
 */
private static void assignTarget(final Form screen)
{
    if (MainMenuScreen.newlyUnlocked)
    {
        // Compares the groups of the two newest levels, e.g. groups 0 and 1 mean a new world
        // starts.
        final boolean newGroup = MainMenuScreen.levelGroups[MainMenuScreen.unlocked - 2] != MainMenuScreen.levelGroups[MainMenuScreen.unlocked - 1];
        final MenuItem closeItem = screen.closeItem;
        if (newGroup)
        {
            closeItem.actionCode = 156;
        }
        else
        {
            closeItem.actionCode = 151;
        }
        screen.backItem = new MenuItem(0, 14);
        screen.backItem.actionCode = 150;
    }
    else if (MainMenuScreen.selectedIndex == 20)
    {
        screen.closeItem.actionCode = 3;
    }
    else
    {
        screen.closeItem.actionCode = 150;
    }
}

/**
 * Lets the base class act first, then handles this screen's action codes; the range checks run
 * before the switch, so codes in those ranges never reach it.
 */
public void runAction(final MenuItem item, final Form parent)
{
    super.runAction(item, parent);
    if (item == null)
    {
        return;
    }
    if (item.actionCode >= 157 && item.actionCode < 161)
    {
        this.setActiveScreen(this.createScreen(item.actionCode - 157 + 14, parent));
        return;
    }
    // Codes 100 to 131 launch level code - 100, as set up by the group lists.
    if (item.actionCode >= 100 && item.actionCode < 100 + 32)
    {
        GameScreen.currentLevel = item.actionCode - 100;
        Form.paused = false;
        this.launchLevel();
        return;
    }
    // Actions 161 to 166 select bonus levels 26 to 31, one for each entry of screen 75.
    if (item.actionCode >= 161 && item.actionCode < 167)
    {
        GameScreen.currentLevel = item.actionCode - 161 + 26;
        Form.paused = false;
        this.launchLevel();
        return;
    }
    switch (item.actionCode)
    {
        case 10:
        {
            // Reloads the title image with the current language suffix.
            GMIDlet.images[0] = this.loadImage("/title__");
            break;
        }
        case 13:
        {
            this.setActiveScreen(this.createScreen(73, parent));
            return;
        }
        case 150:
        {
            this.setActiveScreen(this.createScreen(67, null));
            return;
        }
        case 151:
        {
            // Launches the newest unlocked level.
            GameScreen.currentLevel = MainMenuScreen.unlocked - 1;
            Form.paused = false;
            this.launchLevel();
            return;
        }
        case 152:
        {
            this.setActiveScreen(this.createScreen(69, null));
            return;
        }
        case 153:
        {
            this.setActiveScreen(this.createScreen(70, null));
            return;
        }
        case 154:
        {
            this.setActiveScreen(this.createScreen(71, null));
            return;
        }
        case 155:
        {
            this.setActiveScreen(this.createScreen(72, null));
            return;
        }
        case 156:
        {
            this.setActiveScreen(this.createScreen(74, parent));
            return;
        }
        case 17:
        {
            // Same launch path as the others but with Form.paused set to true.
            Form.paused = true;
            this.launchLevel();
            return;
        }
        case 200:
        {
            // Without any bonus level, a text screen is shown instead of the bonus list.
            if (MainMenuScreen.bonusLevel > 0)
            {
                this.setActiveScreen(this.createScreen(75, parent));
                return;
            }
            this.setActiveScreen(this.createTextScreen(32, parent));
            return;
        }
        case 201:
        {
            this.setActiveScreen(this.createScreen(76, parent));
            return;
        }
        case 502:
        {
            // Resets unlocked to 1 and zeroes every level's frames and stats and the score total,
            // then saves before the fall-through shows screen 74.
            MainMenuScreen.unlocked = 1;
            for (int i = 0; i < MainMenuScreen.levelCount; ++i)
            {
                MainMenuScreen.levelBestFrames[i] = 0;
                MainMenuScreen.levelTargetFrames[i] = 0;
            }
            for (int i = 0; i < MainMenuScreen.levelCount * 4; ++i)
            {
                MainMenuScreen.levelStats[i] = 0;
            }
            GameScreen.linkType = 0;
            this.saveState();
        }
        // after resetting progress, falls through to show the level screen
        case 12:
        {
            // Screen 74 introduces the first world when only one level is open; otherwise the
            // level list is shown.
            this.setActiveScreen(this.createScreen((MainMenuScreen.unlocked == 1) ? 74 : 67, parent));
            return;
        }
        case 501:
        {
            this.setActiveScreen(this.createScreen(78, parent));
            return;
        }
    }
}

/**
 * Releases the previous game form's sprites, stores the level in selectedIndex for recordResult,
 * and shows intro screen 5 with loopState 4.
 */
private void launchLevel()
{
    if (GameScreen.gameForm != null)
    {
        GameScreen.gameForm.releaseSprites();
    }
    MainMenuScreen.selectedIndex = GameScreen.currentLevel;
    GameScreen.gameForm = new Form(this);
    this.setActiveScreen(this.createScreen(5, null));
    super.loopState = 4;
}

/**
 * Takes the index of a completed level and opens the one after it, returning true only when
 * unlocked was raised. Indices 27 to 31 only raise bonusLevel, and a replayed level clears
 * newlyUnlocked.
 */
public static boolean unlockLevel(final int n)
{
    if (n > 26)
    {
        if (n <= 31 && n > MainMenuScreen.bonusLevel)
        {
            MainMenuScreen.bonusLevel = n;
        }
        return false;
    }
    // E.g. with unlocked 3, finishing level 3 sets unlocked to 4; finishing level 1 changes
    // nothing.
    if (n >= MainMenuScreen.unlocked)
    {
        MainMenuScreen.unlocked = n + 1;
        MainMenuScreen.newlyUnlocked = true;
        // In the demo, progress stops at two unlocked levels and a hint is queued in its
        // place.
        if (GameScreen.order && MainMenuScreen.unlocked > 2)
        {
            MainMenuScreen.unlocked = 2;
            GameScreen.extraFlag = true;
            MainMenuScreen.newlyUnlocked = false;
        }
        else if (MainMenuScreen.unlocked > 8)
        {
            MainMenuScreen.unlocked = 8;
            MainMenuScreen.newlyUnlocked = false;
        }
        else if (MainMenuScreen.levelTitleIds[MainMenuScreen.unlocked - 1] < 0)
        {
            unlockLevel(MainMenuScreen.unlocked);
            MainMenuScreen.newlyUnlocked = true;
        }
        return true;
    }
    MainMenuScreen.newlyUnlocked = false;
    return false;
}

/**
 * Stores the finished level's result at selectedIndex. The first completion records raw values,
 * and later runs keep the better value of each field. Afterwards the score is added to linkType
 * and sound 0 plays.
 */
public static void recordResult()
{
    if (MainMenuScreen.levelBestFrames[MainMenuScreen.selectedIndex] == 0)
    {
        MainMenuScreen.levelBestFrames[MainMenuScreen.selectedIndex] = Form.levelFrames;
        // Counting modes mark the target with -1 and store pickup and foe counts; timed modes
        // store the target and a retry byte.
        if (Form.mode == 1 || Form.mode == 3 || Form.mode == 8)
        {
            MainMenuScreen.levelTargetFrames[MainMenuScreen.selectedIndex] = -1;
            // Each level owns four bytes starting at selectedIndex * 4: pickupCount, pickupTotal, foeCount,
            // foeTotal.
            int offset = MainMenuScreen.selectedIndex << 2;
            MainMenuScreen.levelStats[offset++] = (byte)Form.pickupCount;
            MainMenuScreen.levelStats[offset++] = (byte)Form.pickupTotal;
            MainMenuScreen.levelStats[offset++] = (byte)Form.foeCount;
            MainMenuScreen.levelStats[offset] = (byte)Form.foeTotal;
        }
        else
        {
            MainMenuScreen.levelTargetFrames[MainMenuScreen.selectedIndex] = Form.targetFrames;
            // Stores 3 - retriesLeft, so finishing with 3 retries left stores 0, which countGoals
            // counts as a goal.
            MainMenuScreen.levelStats[MainMenuScreen.selectedIndex << 2] = (byte)(3 - Form.retriesLeft);
        }
    }
    else
    {
        if (Form.mode == 1 || Form.mode == 3 || Form.mode == 8)
        {
            // The frames kept are the smaller of the new and stored values.
            MainMenuScreen.levelBestFrames[MainMenuScreen.selectedIndex] = Math.min(Form.levelFrames, MainMenuScreen.levelBestFrames[MainMenuScreen.selectedIndex]);
            MainMenuScreen.levelTargetFrames[MainMenuScreen.selectedIndex] = -1;
            int offset = MainMenuScreen.selectedIndex << 2;
            // offset is incremented before the right-hand side runs, so levelStats[offset - 1] is the
            // stored pickupCount for this slot; the best count is kept.
            MainMenuScreen.levelStats[offset++] = (byte)Math.max(Form.pickupCount, MainMenuScreen.levelStats[offset - 1]);
            MainMenuScreen.levelStats[offset++] = (byte)Form.pickupTotal;
            // As above, levelStats[offset - 1] is the stored foeCount slot, so the larger of the new and
            // stored foeCount is kept.
            MainMenuScreen.levelStats[offset++] = (byte)Math.max(Form.foeCount, MainMenuScreen.levelStats[offset - 1]);
            MainMenuScreen.levelStats[offset] = (byte)Form.foeTotal;
        }
        else
        {
            // Height keeps the smallest of the new height, the stored height and the stored width;
            // Form.targetFrames is then set to it so the overlay compares against the best
            // value.
            MainMenuScreen.levelTargetFrames[MainMenuScreen.selectedIndex] = Math.min(Form.targetFrames, Math.min(MainMenuScreen.levelTargetFrames[MainMenuScreen.selectedIndex], MainMenuScreen.levelBestFrames[MainMenuScreen.selectedIndex]));
            Form.targetFrames = MainMenuScreen.levelTargetFrames[MainMenuScreen.selectedIndex];
            MainMenuScreen.levelBestFrames[MainMenuScreen.selectedIndex] = Math.min(Form.levelFrames, MainMenuScreen.levelBestFrames[MainMenuScreen.selectedIndex]);
            // The retry byte keeps the smaller value, so a goal met once stays met.
            MainMenuScreen.levelStats[MainMenuScreen.selectedIndex << 2] = (byte)Math.min(3 - Form.retriesLeft, MainMenuScreen.levelStats[MainMenuScreen.selectedIndex << 2]);
        }
    }
    // Score is added whether or not the run improved the record.
    GameScreen.linkType += Form.score;
    Form.playSound(0);
}

/**
 * Returns entry index of text table table with no bounds check beyond the array's own.
 */
public static String getText(final int table, final int index)
{
    return GameScreen.textTable[table][index];
}

/**
 * Maps a goal count to a titles row: 0 or 1 give 0, 14 gives 5, 27 gives 10.
 */
private static int rankIndex(final int doneCount)
{
    if (doneCount > 0)
    {
        return (doneCount - 1) * 5 / 13;
    }
    return 0;
}

/**
 * Counts goals met across all levels. A counting-mode level (target -1) scores one point for each
 * fully collected pickup or foe pair, a timed level scores for beating its target and for a zero
 * retry byte, and an unplayed level (target 0) scores nothing.
 */
private static int countGoals()
{
    int done = 0;
    for (int i = 0; i < MainMenuScreen.levelBestFrames.length; ++i)
    {
        final int height;
        if ((height = MainMenuScreen.levelTargetFrames[i]) == -1)
        {
            int offset = i << 2;
            // Each ++ happens left to right: the first read is pickupCount, the second pickupTotal, and
            // levelStats[offset - 1] is pickupTotal. A goal counts only when total is positive and fully
            // collected.
            if (MainMenuScreen.levelStats[offset++] == MainMenuScreen.levelStats[offset++] && MainMenuScreen.levelStats[offset - 1] > 0)
            {
                ++done;
            }
            // Same check for the foeCount/foeTotal pair at offsets 2 and 3 of this slot.
            if (MainMenuScreen.levelStats[offset++] == MainMenuScreen.levelStats[offset++] && MainMenuScreen.levelStats[offset - 1] > 0)
            {
                ++done;
            }
        }
        else if (height != 0)
        {
            // One point when the recorded width value is at or below the height value, and one
            // more when the stored byte (3 - retriesLeft) is zero.
            if (MainMenuScreen.levelBestFrames[i] <= MainMenuScreen.levelTargetFrames[i])
            {
                ++done;
            }
            if (MainMenuScreen.levelStats[i << 2] == 0)
            {
                ++done;
            }
        }
    }
    return done;
}
}
