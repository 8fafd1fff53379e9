/*
 * Loads a level from packed resources, builds the sprite groups, the hero, the marker and the
 * camera limits, and also draws the bottom status bar and a progress bar and manages message boxes
 * and the end and reset of a level. Most shared state is static: hero, marker, mode, levelState,
 * playerState and screenGraphics are read and written by every method here. loadLevel has to run
 * first. It releases the old sprites, reads the level record field by field in a fixed order,
 * calls loadMap and readSprites for each group, reads the scripts, and then places the hero.
 * showMessage, triggerEnd and resetLevel then act on the arrays it filled.
 */
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameObject implements Runnable, PlayerListener {

    /**
     * When true, triggerEnd returns without doing anything. loadLevel clears it for every new
     * level.
     */
    public static boolean frozen;

    /**
     * Drawing target used by drawProgressBar and drawStatusBar. It must be set before either of
     * them is called.
     */
    public static Graphics screenGraphics;

    public MainMenuScreen screen;

    public static int frameCount;

    public static int screenWidth;

    public static int screenHeight;

    public static int cameraX;

    public static int hudX;

    public static int hudY;

    public static int hudOffset;

    public boolean dirty;

    public static boolean startedFromMenu;

    /**
     * Decremented by resetLevel. When it drops below zero it is refilled to 3 and the hero is
     * moved back to the saved checkpoint.
     */
    public static int retriesLeft;

    public static int tempWidth;

    public static int tempCode;

    public static int tempCount;

    public static boolean paused;

    /**
     * Wrapped text of the current message. drawStatusBar treats null as no message, and
     * layoutMessageBox needs it to be non-null.
     */
    public static String[] messageLines;

    /**
     * Lines that fit in one message box. loadLevel sets it to 4 for every level.
     */
    public static int linesPerPage;

    public static int lineIndex;

    public static int boxHeight;

    public static int linesShown;

    public static int messageType;

    public int frameIndex;

    public boolean atTop;

    public int delay;

    /**
     * One short array per script. The first five slots of each are left at zero, and the stored
     * values start at index 5.
     */
    public static short[][] scriptData;

    public static boolean holdMessage;

    public static boolean busy;

    public static short countdown;

    public int currentSlot;

    public static int lastHit;

    public static int startScriptIndex;

    public static boolean dying;

    public boolean active;

    public static byte mode;

    public static short playerType;

    /**
     * Player sprite, shared by all code through this static field. releaseSprites clears it, so
     * loadLevel builds a new one whenever mode is not 0.
     */
    public static GameObject hero;

    /**
     * showMessage raises values below 10 by 10, triggerEnd sets it to 13, and resetLevel puts it
     * back to 0.
     */
    public static int levelState;

    public static int playerState;

    public static int nextState;

    public byte collisionFlags2;

    /**
     * savedX, savedY and startFacing together hold a checkpoint. restorePlayer writes them and
     * resetLevel reads them back once the retries run out.
     */
    public int savedX;

    public int savedY;

    public int startFacing;

    public static short markerType;

    public static GameObject marker;

    public byte hitFlag;

    public static int startSpeed;

    public GameObject[] obstacles;

    public GameObject[] blocks;

    public static byte layer;

    /**
     * Path values read by loadLevel, each already multiplied by 16.
     */
    public static int[] pathPoints;

    public GameObject[] actors;

    public GameObject map;

    public int posX;

    public int posY;

    public int baseX;

    public int baseY;

    public int bottomIcon;

    public int limitX;

    public int homeX;

    public int frameAttrV;

    public int maxY;

    public int targetX;

    public int targetY;

    public int cameraStep;

    public int anchor;

    public int imageId;

    public int actionId;

    public int speed;

    public int defaultValue;

    public int instanceId;

    public int animStep;

    public int fixedX;

    public int fixedY;

    public int errorCode;

    public int velocity;

    public int halfWidth;

    public int halfHeight;

    public int scale;

    public int offset;

    public GameObject[] items;

    public GameObject[] boxes;

    public GameObject[] walls;

    public GameObject[] enemies;

    /**
     * Packed enemy spawns, one int each, with the template index, x and y decoded in loadLevel.
     */
    public int[] spawnData;

    public GameObject[] helpers;

    public GameObject[] deathSprites;

    public GameObject[] effects;

    public GameObject[] endSprites;

    public static byte levelFlags;

    public GameObject cursor;

    public static byte sfxId;

    public static int eventTimer;

    public static int eventStep;

    public static short[] shortTable;

    public static byte[][] byteTables;

    public static boolean[] flagTable;

    public short frameX;

    public short frameY;

    public byte initialFlags;

    public static byte[] byteTable;

    public static GameObject[] templates;

    public MenuItem menuItem;

    public Image backgroundImage;

    public Vector queue;

    public static Object[] resources;

    public static Player musicPlayer;

    public static volatile int threadState;

    public static String statusText;

    public static int dataLength;

    /**
     * Pixel size of one tile. It is used to turn tile coordinates from the level record into pixel
     * positions.
     */
    public static int tileSize;

    public byte[] buffer;

    public Graphics offscreenGraphics;

    /**
     * X used instead of hero.posX when applyPlayerState is called with true.
     */
    public static int altStartX;

    /**
     * Draws a horizontal bar made of a back fill, a top edge, a filled part whose length follows
     * value, an empty part, and two closing lines underneath. Every line and rectangle is placed
     * at fixed pixel positions, so the bar track spans x 16 to 109, which is 94 pixels.
     */
    public static void drawProgressBar(int x, int value, int y, int width, int height, int style, int backColor,
            int edgeColor, int fillTopColor, int fillBottomColor, int fillColor, int emptyTopColor,
            int emptyBottomColor, int extra) {
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(16, 14, 109, 14);
        screenGraphics.setColor(backColor);
        screenGraphics.fillRect(16, 15, 94, 11);
        screenGraphics.setColor(edgeColor);
        screenGraphics.drawLine(16, 15, 109, 15);
        // value is clamped to 0..13 and scaled to the 94 pixel wide bar
        int filled;
        // Worked example: value 7 gives 7*94/13 = 658/13 = 50 after integer division. The fill
        // lines then run from x 16 to 65 and the empty lines from 66 to 109. Any value of 0 or
        // less gives 0, so no fill lines are drawn and the fillRect below has width 0.
        if ((filled = (value < 0 ? 0 : value > 13 ? 13 : value) * 94 / 13) > 0) {
            screenGraphics.setColor(fillTopColor);
            screenGraphics.drawLine(16, 16, filled + 16 - 1, 16);
            screenGraphics.setColor(fillBottomColor);
            screenGraphics.drawLine(16, 24, filled + 16 - 1, 24);
        }
        screenGraphics.setColor(fillColor);
        screenGraphics.fillRect(16, 17, filled, 7);
        // At full length (value 13 or more, filled 94) there is no empty part left, so its two
        // lines are skipped.
        if (filled < 94) {
            screenGraphics.setColor(emptyTopColor);
            screenGraphics.drawLine(filled + 16, 16, 109, 16);
            screenGraphics.setColor(emptyBottomColor);
            screenGraphics.drawLine(filled + 16, 24, 109, 24);
        }
        screenGraphics.setColor(0);
        screenGraphics.drawLine(16, 25, 109, 25);
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(16, 26, 109, 26);
    }

    /**
     * Draws an image region on the bottom row at screenHeight - 11. It adds a second region at the
     * right edge only while a message is shown and neither holdMessage nor a positive countdown is
     * blocking it.
     */
    private static void drawStatusBar() {
        int y = GameScreen.screenHeight - 12 + 1;
        screenGraphics.setColor(16777215);
        GMIDlet.drawImageRegion(5, 1, y, hudY, hudOffset, 0, 0);
        if (!(messageLines == null)) {
            screenGraphics.setColor(65280);
            if (!(holdMessage) && !(countdown > 0)) {
                GMIDlet.drawImageRegion(5, screenWidth - 11 - 1, y, hudY, hudOffset, hudX, 0);
            }
        }
    }

    /**
     * Applies the state change chosen by action and then shows the text for messageId and param in
     * a wrapped message box. Any action other than 0 to 5 changes no flags, but the text is still
     * shown.
     */
    private void showMessage(int type, int messageId, int param, int action) {
        hero.actionId = 0;

        switch (action) {
            case 0:
                holdMessage = false;
                active = false;
                dying = true;
                resetPlayer();
                // Values below 10 are raised by 10 only once, so calling this again keeps the
                // state where it is. For example, 3 becomes 13, and 13 stays 13.
                if (levelState < 10) {
                    levelState += 10;
                }
                break;
            case 1:
                holdMessage = true;
                if (levelState < 10) {
                    levelState += 10;
                }
                break;
            case 2:
                resetPlayer();
                holdMessage = false;
                break;
            case 3:
                holdMessage = false;
                dying = true;
                if (levelState < 10) {
                    levelState += 10;
                }
                break;
            case 4:
                delay = 100;
                holdMessage = false;
                break;
            case 5:
                holdMessage = false;
                // This test reads levelState before the raise below. With levelState 1 or mode 3
                // the hero takes action 17 instead of being marked as dying.
                if (levelState == 1 || mode == 3) {
                    dying = false;
                    hero.actionId = 17;
                } else {
                    dying = true;
                }
                resetPlayer();
                if (levelState < 10) {
                    levelState += 10;
                }
                break;
        }

        // These resets run for every action, so the event timer and step always start again from 0
        // when a message appears.
        messageType = type;
        hero.errorCode = 0;
        eventTimer = 0;
        eventStep = 0;
        busy = false;

        // Message types 0 and 1 get a prefix taken from text group 5, indexed by the type. Other
        // types show the text alone.
        if (messageType >= 0 && messageType <= 1) {
            setWrappedText(MainMenuScreen.getText(5, messageType) + " " + MainMenuScreen.getText(messageId, param), -1, true);
        } else {
            setWrappedText(MainMenuScreen.getText(messageId, param), -1, true);
        }
    }

    /**
     * Wraps the text to screenWidth - 8 pixels and lays out the first page at the top of the
     * screen. Any earlier message and scroll position are replaced.
     */
    private void setWrappedText(String text, int startTop, boolean allowSmoothScroll) {
        messageLines = wrapText(text, screenWidth - 8, 0);
        lineIndex = 0;
        atTop = true;
        layoutMessageBox();
    }

    /**
     * Sizes the box to the lines left on the current page. Example: with 6 lines, linesPerPage 4
     * and lineIndex 4, only 2 lines are shown and boxHeight is 2 * lineHeight + 4. When atTop is
     * false the box is placed so that its bottom meets the screen's bottom edge.
     */
    private void layoutMessageBox() {
        linesShown = Math.min(linesPerPage, messageLines.length - lineIndex);
        boxHeight = linesShown * lineHeight(0) + 4;
        if (atTop) {
            frameIndex = 0;
        } else {
            frameIndex = 0 + screenHeight - boxHeight;
        }
    }

    /**
     * Records whether the level was started from the menu and clears pause before loading.
     */
    private void startLevel(int levelId, boolean fromMenu) {
        startedFromMenu = fromMenu;
        paused = false;
        loadLevel(levelId);
    }

    /**
     * Rebuilds all level data from the level record at index levelId. The display state saved here
     * is restored at the end even if loading throws, because the catch only prints the stack
     * trace. The refresh calls spread through the method keep the screen updating during the long
     * load.
     */
    public void loadLevel(int levelId) {
        int savedState = ((GameScreen) this.screen).displayState;
        if (((GameScreen) this.screen).displayState != 2) {
            if (((GameScreen) this.screen).activeScreen.screenType != 5) {
                MainMenuScreen current = this.screen;
                ((GameScreen) current).setActiveScreen(current.createScreen(5, null));
            }
            ((GameScreen) this.screen).displayState = 2;
        }
        ((GameScreen) this.screen).refresh();
        // Old sprites must release their images before new ones are retained. This call also sets
        // hero and marker to null.
        releaseSprites();
        GameScreen.currentLevel = levelId;

        try {
            System.currentTimeMillis();
            close();
            this.obstacles = null;
            this.actors = null;
            this.walls = null;
            this.enemies = null;
            this.items = null;
            this.boxes = null;
            this.helpers = null;
            this.spawnData = null;
            this.blocks = null;
            this.effects = null;
            this.endSprites = null;
            this.deathSprites = null;
            pathPoints = null;
            MainMenuScreen.freeResources();
            System.gc();
            DataInputStream stream;
            // Skips to the record for currentLevel. From here on every read must match the record
            // layout exactly, or all later fields are misread.
            GMIDlet.skipFrames(stream = new DataInputStream(getClass().getResourceAsStream("/lx")), GameScreen.currentLevel);
            stream.readInt();
            // Spawn pixels come from tile coordinates: x is the tile's centre and y its bottom
            // edge. Example: with tileSize 16, column 3 gives 56 and row 5 gives 96.
            int spawnX = stream.readShort() * tileSize + (tileSize >> 1);
            int spawnY = stream.readShort() * tileSize + tileSize;
            stream.readShort();
            // Only modes 1, 8 and 3 carry the extra header below. For any other mode loadFromMap
            // stays false, and an image is loaded into slot 9 instead of a map.
            mode = stream.readByte();
            byte mapIndex = -1;
            this.actionId = -1;
            boolean loadFromMap = false;
            levelFlags = 0;
            startScriptIndex = -1;
            linesPerPage = 4;
            sfxId = 0;
            frozen = false;
            ((GameScreen) this.screen).refresh();
            switch (mode) {
                case 1:
                case 8: {
                    loadFromMap = true;
                    mapIndex = stream.readByte();
                    this.actionId = stream.readByte();
                    this.animStep = stream.readByte();
                    this.instanceId = stream.readByte();
                    this.fixedX = stream.readInt();
                    this.fixedY = stream.readInt();
                    startSpeed = stream.readByte();
                    levelFlags = stream.readByte();
                    GameScreen.levelTheme = stream.readByte();
                    short commandCount = stream.readShort();
                    // Command 0 sets the start script and command 1 reads a list of path points.
                    // Any other command byte is consumed with no payload read.
                    for (int command = 0; command < commandCount; command++) {
                        switch (stream.readByte()) {
                            case 0:
                                startScriptIndex = stream.readByte();
                                new StringBuffer().append(" BEGIN SCRIPT INDEX = ").append(startScriptIndex).toString();
                                break;
                            case 1: {
                                short pointCount;
                                pathPoints = new int[pointCount = stream.readShort()];
                                for (int point = 0; point < pointCount; point++) {
                                    // Each stored byte is multiplied by 16, so 5 becomes 80.
                                    // Because the byte is signed, -1 becomes -16.
                                    pathPoints[point] = stream.readByte() << 4;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    layer = 11;
                    break;
                }
                case 3: {
                    loadFromMap = true;
                    mapIndex = stream.readByte();
                    this.actionId = stream.readByte();
                    this.animStep = stream.readByte();
                    this.instanceId = 0;
                    this.fixedX = stream.readInt();
                    this.fixedY = stream.readInt();
                    startSpeed = -1;
                    levelFlags = -1;
                    GameScreen.levelTheme = stream.readByte();
                    stream.readShort();
                    layer = 11;
                    break;
                }
                default:
                    break;
            }
            // A theme outside 0 to 7 falls back to 1.
            if (GameScreen.levelTheme < 0 || GameScreen.levelTheme > 7) {
                GameScreen.levelTheme = 1;
            }
            ((GameScreen) this.screen).refresh();
            // cameraX is half the screen width, which is the camera centre used by loadMap.
            cameraX = (screenWidth = GameScreen.screenWidth) >> 1;
            screenHeight = GameScreen.screenHeight;
            if (loadFromMap) {
                this.loadMap(mapIndex, 0);
            } else {
                DataInputStream imageStream;
                GMIDlet.loadImageAt(imageStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bx").append(mapIndex).toString())), 9);
                imageStream.close();
            }
            ((GameScreen) this.screen).refresh();
            // Each sprite group is a short count followed by that many records, read in this fixed
            // order. readSprites stores the given tag byte in each sprite's hitFlag.
            this.obstacles = new GameObject[stream.readShort()];
            readSprites(stream, this.obstacles, (byte) 8);
            ((GameScreen) this.screen).refresh();
            this.actors = new GameObject[stream.readShort()];
            readSprites(stream, this.actors, (byte) 2);
            ((GameScreen) this.screen).refresh();
            this.walls = new GameObject[stream.readShort()];
            readSprites(stream, this.walls, (byte) 16);
            // Enemy templates are used only to build the enemies array below and are not kept.
            GameObject[] enemyTemplates = new GameObject[stream.readShort()];
            readSprites(stream, enemyTemplates, (byte) 64);
            ((GameScreen) this.screen).refresh();
            this.items = new GameObject[stream.readShort()];
            readSprites(stream, this.items, (byte) 32);
            this.boxes = new GameObject[stream.readShort()];
            readSprites(stream, this.boxes, (byte) 32);
            ((GameScreen) this.screen).refresh();
            this.helpers = new GameObject[stream.readShort()];
            readSprites(stream, this.helpers, (byte) 65);
            ((GameScreen) this.screen).refresh();
            this.deathSprites = new GameObject[stream.readShort()];
            readSprites(stream, this.deathSprites, (byte) 65);
            ((GameScreen) this.screen).refresh();
            this.spawnData = new int[stream.readShort()];
            for (int spawn = 0; spawn < this.spawnData.length; spawn++) {
                this.spawnData[spawn] = stream.readInt();
            }
            // Without templates the spawn list is cleared as well, so no spawn can refer to a
            // missing template.
            if (enemyTemplates.length == 0) {
                this.enemies = new GameObject[0];
                this.spawnData = new int[0];
            } else {
                int index = 0;
                if (mode != 8) {
                    this.enemies = new GameObject[index + (this.spawnData != null ? this.spawnData.length : 0)];
                    if (this.spawnData != null && this.spawnData.length > 0) {
                        int spawn = 0;
                        while (spawn < this.spawnData.length) {
                            // template index, x and y are packed into one int
                            int templateIndex = this.spawnData[spawn] >> 26 & 3;
                            // Worked example: (1<<26)|(100<<13)|200 decodes to template 1, x 100
                            // and y 200. x and y each range from 0 to 8191, and only templates 0
                            // to 3 can be reached.
                            int x = this.spawnData[spawn] >> 13 & 8191;
                            int y = this.spawnData[spawn] & 8191;
                            this.enemies[index] = new GameObject(enemyTemplates[templateIndex]);
                            this.enemies[index].dirty = true;
                            this.enemies[index].posX = x;
                            this.enemies[index].posY = y;
                            this.enemies[index].actionId = templateIndex;
                            this.enemies[index].beginMove();
                            this.enemies[index].setScript(this.enemies[index].anchor);
                            this.enemies[index].advanceScript();
                            ++spawn;
                            ++index;
                        }
                    }
                } else {
                    // In mode 8 the spawn list is ignored, and each template becomes exactly one
                    // enemy at its own recorded position.
                    this.enemies = new GameObject[enemyTemplates.length];
                    int templateIndex = 0;
                    while (templateIndex < enemyTemplates.length) {
                        this.enemies[index] = new GameObject(enemyTemplates[templateIndex]);
                        this.enemies[index].dirty = true;
                        this.enemies[index].beginMove();
                        this.enemies[index].setScript(this.enemies[index].anchor);
                        this.enemies[index].advanceScript();
                        ++templateIndex;
                        ++index;
                    }
                }
            }
            ((GameScreen) this.screen).refresh();
            // This short is read only to keep the stream aligned and is not used.
            stream.readShort();
            this.effects = new GameObject[stream.readShort()];
            readSprites(stream, this.effects, (byte) 68);
            this.endSprites = new GameObject[stream.readShort()];
            readSprites(stream, this.endSprites, (byte) 69);
            ((GameScreen) this.screen).refresh();
            try {
                // Each script's leading short is a byte count, so count / 2 values follow.
                // Example: 10 gives an array of length 10 with values read into indices 5 to 9. If
                // reading fails, scriptData is left empty and the level still loads.
                scriptData = new short[stream.readShort()][];
                for (int script = 0; script < scriptData.length; script++) {
                    short[] values = new short[stream.readShort() / 2 + 5];
                    for (int value = 5; value < values.length; value++) {
                        values[value] = stream.readShort();
                    }
                    scriptData[script] = values;
                }
            } catch (Exception e) {
                scriptData = new short[0][];
                stream.close();
            }
            stream.close();
            ((GameScreen) this.screen).refresh();
            // Mode 0 levels get no hero or marker.
            if (!(mode == 0)) {
                // releaseSprites earlier in this method set hero to null, so a fresh hero is built
                // from templates[playerType] here.
                if (hero == null) {
                    (hero = new GameObject(templates[playerType])).prepare();
                    hero.setVisible(true);
                    hero.setScript(0);
                    hero.advanceScript();
                    retainImage(playerType);
                    hero.hitFlag = 1;
                    hero.startFacing = 1;
                    hero.anchor = 0;
                }
                ((GameScreen) this.screen).refresh();
                (marker = new GameObject(templates[markerType])).prepare();
                // A start speed of 1 to 3 becomes a marker speed of 0 to 2. Anything else,
                // including the -1 set for mode 3, gives 0.
                if (startSpeed > 0 && startSpeed <= 3) {
                    marker.speed = startSpeed - 1;
                } else {
                    marker.speed = 0;
                }
                marker.setVisible(false);
                marker.setScript(0);
                marker.advanceScript();
                retainImage(markerType);
                marker.hitFlag = 4;
                marker.halfWidth = 2;
                marker.halfHeight = 2;
                hero.posX = spawnX;
                hero.posY = spawnY;
                // Fixed-point copies with 8 fractional bits. For example, posX 56 becomes 14336.
                hero.fixedX = hero.posX << 8;
                hero.fixedY = hero.posY << 8;
                hero.errorCode = 0;
                hero.velocity = 0;
            }
            ((GameScreen) this.screen).refresh();
            // Runs after every group has retained its images, so only images no longer referenced
            // are dropped.
            releaseUnusedImages();
            ((GameScreen) this.screen).refresh();
            this.reset();
            this.beginLevel();
            ((GameScreen) this.screen).refresh();
            frameCount = 0;
            this.dirty = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((GameScreen) this.screen).displayState = savedState;
    }

    /**
     * Reads map record mapIndex from "/bb" and builds the map object sized to the screen. It then
     * loads the background into image slot 10 and, when the level header named one, a second image
     * into slot 9. Finally it computes camera limits and 8.8 fixed-point scroll ratios. Any
     * exception ends the method silently, leaving the fields it had not yet reached unchanged.
     */
    private void loadMap(int mapIndex, int invertX) {
        try {
            DataInputStream stream;
            GMIDlet.skipFrames(stream = new DataInputStream(getClass().getResourceAsStream("/bb")), mapIndex);
            stream.readByte();
            this.map = new GameObject(screenWidth, screenHeight);
            this.map.load(stream);
            this.map.ensureOffscreen(screenWidth, screenHeight);
            // The map record stores its column and row counts minus one in these two fields. They
            // are read out and then cleared before init uses them.
            int columns = this.map.imageId + 1;
            this.map.imageId = 0;
            int rows = this.map.actionId + 1;
            this.map.actionId = 0;
            this.map.init(0, 0, columns, rows);
            stream.close();
            GMIDlet.images[9] = null;
            GMIDlet.images[10] = null;
            try {
                // The map's collisionFlags2 picks the "/bg" resource. If loading fails, the map
                // keeps no background image.
                this.posX = this.map.collisionFlags2;
                this.posY = 0;
                GMIDlet.loadFrames(stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bg").append(this.posX).toString())), GMIDlet.images, GMIDlet.frameFlags, 10, this.posY, false);
                stream.close();
                this.map.backgroundImage = GMIDlet.images[10];
                // Background width in tiles. Example: 320 pixels with tileSize 16 gives 20.
                this.map.bottomIcon = this.map.backgroundImage.getWidth() / tileSize;
            }
            catch (Exception e) {
                stream.close();
            }
            // actionId holds the image number from the level header. After a successful load it is
            // replaced by slot index 9, and after a failure it becomes -1, which selects the
            // map-based ratios below.
            if (this.actionId >= 0) {
                try {
                    DataInputStream imageStream;
                    GMIDlet.loadFrames(imageStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bx").append(this.actionId).toString())), GMIDlet.images, GMIDlet.frameFlags, 9, -1, false);
                    imageStream.close();
                    this.actionId = 9;
                }
                catch (Exception e) {
                    this.actionId = -1;
                }
            }
            // baseX and baseY are the lowest camera centre, and frameAttrV and maxY are the
            // highest. Both pairs are kept half a screen in from the map edges.
            this.baseX = cameraX;
            this.baseY = (screenHeight >> 1) + 1;
            this.targetX = this.baseX;
            this.anchor = this.baseX;
            this.targetY = this.baseY;
            this.imageId = this.baseY;
            this.frameAttrV = this.map.frameIndex - cameraX;
            this.maxY = this.map.delay - (screenHeight >> 1) - 1;
            this.limitX = this.frameAttrV;
            this.bottomIcon = this.baseX;
            this.homeX = this.bottomIcon;
            if (this.actionId >= 0) {
                this.speed = GMIDlet.getImageWidth(this.actionId);
                this.defaultValue = GMIDlet.getImageHeight(this.actionId);
                if (mode == 6) {
                    // The cap to 300 runs before the raise to screenWidth, so a screen wider than
                    // 300 ends with speed equal to screenWidth.
                    if (this.speed > 300) {
                        this.speed = 300;
                    }
                    if (this.speed < screenWidth) {
                        this.speed = screenWidth;
                    }
                }
                this.errorCode = this.baseX;
                this.velocity = this.speed * this.animStep - cameraX;
                // Horizontal ratio of image travel to camera travel, with 8 fractional bits.
                // Example: baseX 88, frameAttrV 400 and velocity 200 give (112 << 8) / 312 = 91,
                // about 0.36. If frameAttrV equals baseX the division throws and the method
                // returns through the outer catch.
                this.scale = (this.velocity - this.errorCode << 8) / (this.frameAttrV - this.baseX);
                // The vertical ratio is computed only for mode 3 when an image is present.
                if (mode != 3) return;
                this.halfWidth = this.baseY;
                this.halfHeight = this.defaultValue * this.animStep - (screenHeight >> 1);
                this.offset = (this.halfHeight - this.halfWidth << 8) / (this.maxY - this.baseY);
                return;
            } else {
                this.errorCode = this.baseX;
                this.velocity = this.map.frameIndex - cameraX;
                this.halfWidth = this.baseY;
                this.halfHeight = this.map.delay - (screenHeight >> 1);
                this.scale = (this.velocity - this.errorCode << 8) / (this.frameAttrV - this.baseX);
                this.offset = (this.halfHeight - this.halfWidth << 8) / (this.maxY - this.baseY);
                return;
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Fills sprites with records read from the stream and tags each one with animation in hitFlag.
     * Tile coordinates become pixels: x is tile * 16 + 8 and y is (tile + 1) * 16, so tile (3, 5)
     * becomes (56, 96). If an exception occurs, reading stops and the remaining entries stay null.
     */
    private static void readSprites(DataInputStream stream, GameObject[] sprites, byte animation) {
        int i;
        try {
            i = 0;
            while (i < sprites.length) {
                GameObject lj;
                (lj = new GameObject((byte) 0)).readFrom(stream);
                lj.dirty = true;
                switch (animation) {
                    case 68:
                    case 69:
                        // Groups 68 and 69 treat a frame coordinate of 0 or less as absent and use
                        // the record's own posX or posY instead.
                        if (lj.frameX <= 0) {
                            lj.frameX = (short) lj.posX;
                        } else {
                            lj.frameX = (short) ((lj.frameX << 4) + 8);
                        }
                        if (lj.frameY <= 0) {
                            lj.frameY = (short) lj.posY;
                            break;
                        }
                        lj.frameY = (short) (1 + lj.frameY << 4);
                        break;
                    default:
                        lj.frameX = (short) ((lj.frameX << 4) + 8);
                        lj.frameY = (short) (1 + lj.frameY << 4);
                }
                lj.posX = lj.frameX;
                lj.posY = lj.frameY;
                // A cameraStep of -1 or less means no facing was stored, so both it and
                // startFacing default to 1.
                if (lj.cameraStep > -1) {
                    lj.startFacing = lj.cameraStep;
                } else {
                    lj.cameraStep = lj.startFacing = 1;
                }
                lj.maxY = -1;
                if (lj.anchor >= 0) {
                    lj.setScript(lj.anchor);
                    lj.advanceScript();
                }
                lj.beginMove();
                // Sprites with halfWidth 16 are moved 8 pixels right, and their fixed-point x is
                // updated to match.
                if (lj.halfWidth == 16) {
                    lj.frameX = (short) (lj.frameX + 8);
                    lj.posX += 8;
                    lj.fixedX = lj.posX << 8;
                }
                // Example: bottomIcon 11 gives (11 << 12) = 45056, which becomes 4505 after
                // dividing by 10 and 204 after dividing by 22.
                lj.errorCode = ((lj.bottomIcon << 4) << 8) / 10 / 22;
                lj.velocity = ((lj.limitX << 4) << 8) / 10 / 22;
                lj.collisionFlags2 = lj.initialFlags;
                // Each sprite holds a reference to its image, which releaseSprites gives back
                // later.
                retainImage(lj.imageId);
                lj.hitFlag = animation;
                sprites[i] = lj;
                ++i;
            }
        }
        catch (Exception exception) {
        }
        if (sprites != null && sprites.length > 0) {
            releaseUnusedImages();
        }
    }

    /**
     * Gives back the image of every sprite in every group and nulls each entry. The arrays
     * themselves are kept. Image slots 9 and 10, filled by loadMap, are always cleared, even if a
     * release throws part way.
     */
    public void releaseSprites() {
        int i;
        try {
            if (hero != null) {
                hero = releaseSprite(hero);
            }
            if (marker != null) {
                marker = releaseSprite(marker);
            }
            if (cursor != null) {
                cursor = releaseSprite(cursor);
            }
            if (obstacles != null) {
                i = 0;
                while (i < obstacles.length) {
                    obstacles[i] = releaseSprite(obstacles[i]);
                    ++i;
                }
            }
            if (actors != null) {
                i = 0;
                while (i < actors.length) {
                    actors[i] = releaseSprite(actors[i]);
                    ++i;
                }
            }
            if (walls != null) {
                i = 0;
                while (i < walls.length) {
                    walls[i] = releaseSprite(walls[i]);
                    ++i;
                }
            }
            if (enemies != null) {
                i = 0;
                while (i < enemies.length) {
                    enemies[i] = releaseSprite(enemies[i]);
                    ++i;
                }
            }
            if (items != null) {
                i = 0;
                while (i < items.length) {
                    items[i] = releaseSprite(items[i]);
                    ++i;
                }
            }
            if (boxes != null) {
                i = 0;
                while (i < boxes.length) {
                    boxes[i] = releaseSprite(boxes[i]);
                    ++i;
                }
            }
            if (helpers != null) {
                i = 0;
                while (i < helpers.length) {
                    helpers[i] = releaseSprite(helpers[i]);
                    ++i;
                }
            }
            if (effects != null) {
                i = 0;
                while (i < effects.length) {
                    effects[i] = releaseSprite(effects[i]);
                    ++i;
                }
            }
            if (endSprites != null) {
                i = 0;
                while (i < endSprites.length) {
                    endSprites[i] = releaseSprite(endSprites[i]);
                    ++i;
                }
            }
            if (deathSprites != null) {
                i = 0;
                while (i < deathSprites.length) {
                    deathSprites[i] = releaseSprite(deathSprites[i]);
                    ++i;
                }
            }
        }
        catch (Exception e) {
        }
        GMIDlet.images[9] = null;
        GMIDlet.images[10] = null;
    }


    /**
     * Returns null so that the caller can release a sprite and clear its slot in one assignment.
     */
    private static GameObject releaseSprite(GameObject sprite) {
        if (sprite != null) {
            releaseImage(sprite.imageId);
        }
        return null;
    }

    /**
     * Copies the hero's position and facing into its frame fields. The flag chooses altStartX over
     * posX for x.
     */
    private static void applyPlayerState(boolean limitY) {
        if (limitY) {
            hero.frameX = (short) altStartX;
        } else {
            hero.frameX = (short) hero.posX;
        }
        hero.frameY = (short) hero.posY;
        hero.cameraStep = hero.startFacing;
    }

    /**
     * Stores the hero's current position and facing as the checkpoint that resetLevel returns to.
     */
    private void restorePlayer(boolean superFormActive) {
        applyPlayerState(superFormActive);
        this.savedX = hero.frameX;
        this.savedY = hero.frameY;
        this.startFacing = hero.cameraStep;
    }

    /**
     * Ends the level once: the playerState check stops repeated calls from playing the sound or
     * hiding helpers again. Every helpers entry must be non-null.
     */
    private void triggerEnd() {
        if (!this.active || frozen) {
            return;
        }
        if (playerState != 10) {
            hero.actionId = 10;
            playerState = 10;
            nextState = -1;
            resetPlayer();
            levelState = 13;
            if (this.helpers != null) {
                int index = 0;
                while (index < this.helpers.length) {
                    if (this.helpers[index].visible) {
                        this.helpers[index].setVisible(false);
                    }
                    ++index;
                }
            }
            playSound2(15);
        }
    }

    /**
     * Restarts the current attempt. The hero moves back to the checkpoint only when retriesLeft
     * drops below zero; otherwise its position is left as it is. Example: retriesLeft 0 becomes
     * -1, so it is refilled to 3 and the hero is placed at savedX and savedY.
     */
    private void resetLevel() {
        if (--retriesLeft < 0) {
            retriesLeft = 3;
            hero.frameX = (short) this.savedX;
            hero.frameY = (short) this.savedY;
            hero.cameraStep = (short) this.startFacing;
            // If the checkpoint is inside a blocked tile, the hero is raised by 16 pixels and then
            // by 8 more if still blocked. At most 24 pixels are tried.
            if (this.map.isBlocked(hero.frameX, hero.frameY)) {
                hero.frameY -= 16;
                if (this.map.isBlocked(hero.frameX, hero.frameY)) {
                    hero.frameY -= 8;
                }
            }
        }
        int i = 0;
        while (i < this.helpers.length) {
            this.helpers[i].setVisible(false);
            ++i;
        }
        hero.respawn();
        resetPlayer();
        eventTimer = 0;
        eventStep = 0;
        levelState = 0;
        hero.setScript(0);
        hero.actionId = 0;
        playerState = 0;
        marker.setVisible(false);
        i = 0;
        while (i < this.actors.length) {
            // Actors with actionId 8 keep their current state across a reset.
            if (this.actors[i].actionId != 8) {
                this.actors[i].respawn();
            }
            ++i;
        }
        i = 0;
        while (i < this.obstacles.length) {
            this.obstacles[i].respawn();
            ++i;
        }
        i = 0;
        while (i < this.walls.length) {
            // Only walls that are hidden or have a positive defaultValue are restored, and
            // restoring one clears lastHit.
            if (!this.walls[i].visible || this.walls[i].defaultValue > 0) {
                this.walls[i].respawn();
                lastHit = -1;
            }
            ++i;
        }
    }

}
