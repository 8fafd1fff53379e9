/*
 * Drives a Java ME canvas application through a splash, menu screens and a game, using state
 * shared in static and instance fields. paint chooses what to draw from phase. run is a state
 * machine on loopState: its first call shows the canvas and starts a second thread that re-enters
 * run, runs onInit, then loops the menu (state 3) or the game (state 5), taking keys from
 * pendingKey. createScreen builds menu screens from numeric ids, and runAction dispatches on an
 * item's actionCode to switch screens, options, language or game state through setActiveScreen.
 * Localized text and the language list are read from resources, and options, language and a few
 * values are saved to and restored from the record store "op" in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends Canvas implements Runnable {
    /**
     * The last constructed screen; static helpers such as loadText reach paintLock and resources
     * through it.
     */
    public static GameScreen instance;
    /**
     * Time after which menu music restarts; Long.MAX_VALUE means no restart is pending.
     */
    public long musicRestartTime = Long.MAX_VALUE;
    public static GMIDlet midlet;
    public static Graphics graphics;
    public static Form gameForm;
    public Display display;
    public Image splashImage;
    /**
     * Suffix of the /br resource for the current splash image; it also scales the splash stage
     * duration.
     */
    public byte splashIndex;
    public static int screenWidth;
    public static int screenHeight;
    public static int levelMusic = 1;
    /**
     * Selects what paint draws: -3 the splash image, -1 the onSplashEnd hook, 1 the game through
     * gameForm, and anything else the active menu screen (the code uses 2).
     */
    public int phase = -3;
    /**
     * Step of the state machine in run: 1 start, 2 init, 3 menu loop, 4 level load, 5 game loop;
     * -1 ends run.
     */
    public int loopState = 1;
    /**
     * Holds up to three keys typed after '#'.
     */
    public StringBuffer typed = new StringBuffer(3);
    public boolean collectingCode;
    public static Thread loopThread;
    /**
     * One-slot hand-off from keyPressed to the loop thread; 0 means none, and a second key
     * arriving before the loop reads the first replaces it.
     */
    public int pendingKey;
    /**
     * Time of the last showNotify; hideNotify sets it to 0, and waitForResume waits for it to
     * become positive again.
     */
    public long lastShown;
    /**
     * Set by hideNotify; a nonzero value tells waitForResume that the canvas was hidden since its
     * last call.
     */
    public long hiddenTime;
    /**
     * Held by loadText while it replaces strings, and by paint for 0x2000 screens, so such a
     * screen never draws from text that is still loading.
     */
    public final Object paintLock = new Object();
    /**
     * Used only as the monitor for timed waits on the loop thread.
     */
    public final Object sleepLock = new Object();
    public static int linkType;
    public static int currentLevel;
    public Form activeScreen;
    public Form mainForm;
    public Form pauseMenu;
    /**
     * Three option bytes saved at the start of the record; index 2 switches sound, see setOption.
     */
    public static byte[] header;
    public static String[] strings;
    public static byte languageCount; // языки для отображения в меню, не содержит языков без файла данных
    public static byte currentLanguage; // index of the current language in languages
    public static String[] languages;
    public static String portalUrl;
    /**
     * Five integers saved together with recordStrings by saveRecord and restored by readRecord.
     */
    public static int[] recordValues;
    public static String[] recordStrings;
    public Form focusMarker;
    public static String[] titles;
    public static String[][] textTable;
    public static boolean order;
    /**
     * Set by readDemoText; when it is non-null, screen 20 gets an item that opens it.
     */
    public static String appendUrl;
    public static boolean extraFlag;

    static {
        header = new byte[3];
    }

    public GameScreen(GMIDlet midlet) {
        GameScreen.midlet = midlet;
        display = Display.getDisplay(midlet);
        instance = this;
        Form.display = this;
        // -1 means no language is chosen yet; readRecord or a language row in runAction replaces
        // it.
        currentLanguage = -1;
        // readRecord overwrites this with the saved value when a record exists.
        Form.installTime = System.currentTimeMillis();
    }

    public void begin() {
        // Runs state 1 on the caller's thread; that pass shows the canvas, starts the loop thread
        // and returns at once.
        run();
    }

    public void paint(Graphics g) {
        // The same Graphics is published to static fields of GMIDlet and Form so their drawing
        // code uses the current paint target.
        graphics = g;
        GMIDlet.graphics = g;
        Form.textGraphics = graphics;
        Form.gfx = graphics;

        if (phase == 1) {
            gameForm.draw();
            return;
        }

        if (phase == -3) {
            drawSplash();
            return;
        }

        if (phase == -1) {
            onSplashEnd();
            return;
        }

        // In the menu phase with no active screen, nothing is drawn.
        if (activeScreen != null) {
            clearBackground();
            // Screens flagged 0x2000 draw from text that loadText may be replacing; the check
            // skips the frame while strings or the first glyph image is missing.
            if ((activeScreen.flags & 0x2000) != 0) {
                synchronized (paintLock) {
                    if (strings != null && Form.glyphImages[0] != null) {
                        activeScreen.drawScreen(GMIDlet.graphics);
                    }
                }
            } else {
                activeScreen.drawScreen(graphics);
            }
            afterPaint();
        }
    }

    public void drawSplash() {
        int screenW = getWidth();
        int screenH = getHeight();
        // Fills the whole canvas with white, then centers the splash image if one loaded.
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, screenW, screenH);
        graphics.fillRect(0, 0, screenW, screenH);
        int cx = screenW / 2;
        int cy = screenH / 2;
        if (splashImage != null) {
            graphics.drawImage(splashImage, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void clearBackground() {
        GMIDlet.graphics.setColor(0xffffff);
        GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void afterPaint() {
    }

    public void drawItem(Graphics g, int frameIndex, Form form, MenuItem item, boolean focused) {
        // Only for screens flagged 0x10000 and when focused is set. With frameIndex odd the form shifts left by
        // half the screen; at width 240 it is drawn at x = -120 + 4 = -116.
        if ((form.flags & 0x10000) != 0 && focused) {
            int offsetX = 0;
            if ((frameIndex & 1) != 0) {
                offsetX = -(screenWidth >> 1);
            }

            if (focusMarker != null) {
                focusMarker.moveTo(offsetX + 4, item.offsetY + 12, (short) 0);
                focusMarker.drawAt(0, 0);
            }
        }
    }

    public void onSplashEnd() {
    }

    public void loadSplash() {
        try {
            // Reads the resource /br followed by splashIndex; on any failure splashImage keeps its
            // previous value.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/br" + splashIndex));
            splashImage = GMIDlet.loadImageAt(stream, -1);
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Both stages are timed from the same startTime. With splashIndex 0 the splash image ends after
     * 1500 ms and phase becomes -1. The -1 stage then lasts until (1 + 1) * 1500 = 3000 ms.
     */
    public boolean advanceSplash(long startTime) {
        long time = System.currentTimeMillis() - startTime;
        long duration = (splashIndex + 1) * 1500;

        if (phase == -3 && time > duration) {
            // Index 1 ends the image stage; with a lower index the next /br image is loaded and
            // timed against the longer duration.
            splashIndex++;
            if (splashIndex >= 1) {
                phase = -1;
                splashImage = null;
            } else {
                loadSplash();
            }
            // Repaints at once so the new stage shows; returning false keeps the caller waiting.
            refresh();
            return false;
        }
        if (phase == -1 && time > duration) {
            // The splash is over once this returns true; phase moves to the menu value 2 only when
            // mainForm has already been built.
            if (mainForm != null) {
                phase = 2;
            }
            return true;
        }

        return false;
    }

    public void onInit() {
    }

    public void initMenus() {
    }

    public void showNotify() {
        // A positive lastShown releases waitForResume.
        lastShown = System.currentTimeMillis();
    }

    public void hideNotify() {
        hiddenTime = System.currentTimeMillis();
        lastShown = 0;
        // Cancels any pending music restart, and gameForm is paused so no game time passes while
        // hidden.
        musicRestartTime = Long.MAX_VALUE;
        Form.stopSound();

        if (gameForm != null) {
            gameForm.suspendPlay();
        }
    }

    public void refresh() {
        // serviceRepaints blocks until paint has run, so each loop iteration finishes its frame
        // before the pause is timed.
        repaint();
        serviceRepaints();
    }

    public void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();

        // The loop ends only once loopState is set to -1; after that, sound stops and the MIDlet
        // is destroyed.
        while (loopState != -1) {
            switch (loopState) {
                case 1:
                    // The new thread re-enters run and continues from state 2 while the caller
                    // returns; screenWidth and screenHeight are read again on that thread.
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    }
                    loopState = 2;

                    loopThread = new Thread(this);
                    loopThread.start();

                    return;
                case 2:
                    // onInit runs on the loop thread, then the menu loop starts.
                    onInit();
                    loopState = 3;
                    break;
                case 3:
                    while (loopState == 3) {
                        waitForResume();
                        long start = System.currentTimeMillis();
                        // musicRestartTime is set by waitForResume after the canvas is shown again. Once
                        // it passes, menu music restarts if no game exists, and the musicRestartTime is
                        // cleared so this happens once.
                        if (start > musicRestartTime) {
                            musicRestartTime = Long.MAX_VALUE;
                            if (gameForm == null) {
                                Form.playSound(0);
                            }
                        }
                        int key = pendingKey;
                        pendingKey = 0;
                        if (key != 0) {
                            // When the active screen's rightBound is 9, the key -5 and the number
                            // keys 4, 5 and 6 are dropped; any other key, or any key on another
                            // screen, goes to handleKey.
                            if ((activeScreen != null) && (activeScreen.rightBound != 9 || (key != -5 && key != Canvas.KEY_NUM5 && key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM6))) {
                                activeScreen.handleKey(key);
                            }
                        }

                        refresh();
                        long elapsed = System.currentTimeMillis() - start;
                        Thread.yield();
                        // Paces the menu loop to about one iteration per 70 ms: if handling and
                        // painting took 25 ms, the thread waits 45 ms more.
                        if (elapsed < 70) {
                            synchronized (sleepLock) {
                                try {
                                    sleepLock.wait(70 - elapsed);
                                } catch (InterruptedException ie) {
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    // State 4 is a one-shot step: the level is loaded, then the game loop runs.
                    Form.startedFromMenu = true;
                    gameForm.loadLevel(currentLevel);
                    loopState = 5;
                    break;
                case 5:
                    while (loopState == 5) {
                        // waitForResume returns true when the canvas was hidden, and this sends
                        // the game to the pause menu just as the -6 key does.
                        boolean hidden = waitForResume();

                        if (!hidden && pendingKey != -6) {
                            // A true result from update ends the game loop.
                            if (gameForm.update()) {
                                // The game result picks screen 75 or 68. State is saved first, and
                                // gameForm is disposed only after the new screen is active.
                                Form newScreen = createScreen(Form.mode == 8 ? 75 : 68, null);
                                saveState();
                                loopState = 3;
                                setActiveScreen(newScreen);
                                gameForm.releaseSprites();
                                gameForm = null;
                                onClose();
                                break;
                            }
                        } else {
                            pendingKey = 0;
                            loopState = 3;
                            gameForm.suspendPlay();
                            pauseMenu.resetSelection();
                            setActiveScreen(pauseMenu);
                            // When the pause came from hiding, hideNotify has already stopped the
                            // sound.
                            if (!hidden) {
                                Form.stopSound();
                            }
                            break;
                        }
                    }
                    break;
            }
        }

        Form.stopSound();

        midlet.notifyDestroyed();
    }

    public void onClose() {
    }

    public void onTextInput(String value) {
    }

    public void keyPressed(int keyCode) {
        // The time of the first key press and a value from Form.nextRandom are taken once;
        // saveRecord stores both and readRecord restores them.
        if (Form.firstKeyTime == 0) {
            Form.firstKeyTime = (int) System.currentTimeMillis();

            Form.randomValue = Form.nextRandom(32);
        }
        int key = keyCode;

        // '#' starts a three-key service code
        if (collectingCode) {
            typed.append((char) key);
            if (typed.length() == 3) {
                String code = typed.toString();
                // Keys '#', '5', '7', '*' delete the op record store and end the MIDlet. The codes
                // "71*" and "93*" become keys -6 and -7 for the code below.
                if (code.equals("57*")) {
                    try {
                        RecordStore.deleteRecordStore("op");
                    } catch (RecordStoreException e) {
                    }
                    midlet.notifyDestroyed();
                } else if (code.equals("71*")) {
                    key = -6;
                } else if (code.equals("93*")) {
                    key = -7;
                } else {
                    // Other codes go to onTextInput in the menu loop or to gameForm.handleCommand
                    // in the game loop, and are ignored in any other state.
                    switch (loopState) {
                        case 3:
                            onTextInput(code);
                            break;
                        case 5:
                            gameForm.handleCommand(code);
                            break;
                    }
                }
                // The buffer is cleared after any three keys, whether they matched or not.
                typed.setLength(0);
                collectingCode = false;
            }
        } else if (key == '#') {
            collectingCode = true;
        }

        // In the game phase, keys set flags on gameForm directly; -6, whether pressed or produced
        // by "71*", goes through pendingKey so the game loop opens the pause menu.
        if ((phase == 1) && (key != -6)) {
            gameForm.setFlag(key);
        } else {
            pendingKey = key;
        }
    }

    public void keyReleased(int keyCode) {
        // Clears the flag that keyPressed set; outside the game phase, releases are ignored.
        if (phase == 1) {
            gameForm.clearFlag(keyCode);
        }
    }

    public void writeExtra(DataOutputStream os) {
    }

    private static void loadTables(DataInputStream stream) throws IOException {
        // These entries are set before the tables are read, so strings must hold at least 57
        // entries; index 55 joins entries 47 and 56 with " + ".
        strings[43] = "II";
        strings[44] = "IIII";
        strings[45] = "IIIIII";
        strings[55] = strings[47] + " + " + strings[56];

        // After strings, the text resource continues with a titles array and then 26 more arrays,
        // each in readStringArray's format.
        titles = readStringArray(stream);
        textTable = new String[26][];
        for (int i = 0; i < 26; i++) {
            textTable[i] = readStringArray(stream);
        }

        // instance must be a MainMenuScreen here; otherwise the cast throws and loadText's catch
        // ends the load.
        GMIDlet.images[0] = ((MainMenuScreen) instance).loadImage("/title__");
    }

    /**
     * The record layout is the header (3 bytes), currentLanguage, writeExtra's data, then saveRecord's
     * fields. readRecord and readExtra must read them in exactly this order.
     */
    public void saveState() {
        try {
            // 150 is only an initial capacity, and the buffer grows as needed. Exceptions are
            // swallowed, so a failure before saveRecord writes the store leaves the stored record
            // as it was.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
            DataOutputStream output = new DataOutputStream(buffer);
            output.write(header);
            output.writeByte(currentLanguage);
            writeExtra(output);
            saveRecord(output, buffer, true);
        } catch (Exception e) {
        }
    }

    public static byte getOption(int index) {
        return header[2];
    }

    private static void setOption(int index, int value) {
        // Only index 2 has side effects. Setting it to 0 stops sound, and switching it on from 0
        // while no game exists starts menu music (sound 0); a change from 1 to 2, or from 1 to 1,
        // changes nothing audible.
        byte previous = header[index];
        header[index] = (byte) value;
        if (index == 2) {
            if (value == 0) {
                Form.stopSound();
                return;
            }
            if (previous == 0 && gameForm == null) {
                Form.playSound(0);
            }
        }
    }

    public void startGame() {
        // Sound starts off; on screen 10, the confirm item (action 21) turns it on.
        Form.loadFontResource(getClass());
        setOption(2, 0);
        // At the first start, with more than one language to offer and nothing saved, the
        // language is chosen first; its action then shows screen 10.
        if (languageCount > 1 && RecordStore.listRecordStores() == null) {
            setActiveScreen(createScreen(7, mainForm));
            return;
        }
        setActiveScreen(createScreen(10, mainForm));
    }

    public Form createScreen(int id, Form parent) {
        Form screen = null;

        // Ids 14 to 17 map to text blocks 28 to 31; for id 15 the block is 15 - 14 + 1 + 27 = 29.
        // No case below matches these ids, so the text screen is returned.
        if ((id >= 14) && (id < 18)) {
            screen = createTextScreen(id - 14 + 1 + 27, parent);
        }

        switch (id) {
            case 1:
                screen = new Form(getWidth() - 4, getHeight(), 0, -1, id);

                screen.frameIndex = 5;
                screen.delay = screen.posX / 2;

                screen.addTextContent(2, 30, null);
                screen.closeItem = new MenuItem(0, 23);
                screen.backItem = new MenuItem(3, 24, parent);
                screen.listener = this;
                screen.resetSelection();
                break;

            case 2:
                screen = new Form(getWidth() - 4, getHeight(), 0, -1, id);

                screen.frameIndex = 17;
                screen.delay = screen.posX / 2;
                screen.addContent(2, strings[40]);
                // Confirming runs action 6, which shows mainForm and drops gameForm; the back item
                // returns to pauseMenu.
                MenuItem quitItem = new MenuItem(0, 23, mainForm);
                quitItem.actionCode = 6;
                screen.closeItem = quitItem;
                screen.backItem = new MenuItem(3, 24, pauseMenu);
                screen.listener = this;

                screen.resetSelection();
                break;

            case 3:
                screen = new Form(getWidth() - 4, getHeight(), 0, -1, id);

                // The toggle shows text 22 or 21 by index. It starts from the saved option
                // header[2], and action 8 stores the chosen index back into that option.
                MenuItem toggleItem = new MenuItem(0, new int[]{22, 21}, null);
                toggleItem.titleId = 18;
                toggleItem.actionCode = 8;
                toggleItem.setIndex(header[2]);
                screen.addItemWithValue(toggleItem, toggleItem.actionCode);

                int[] textIds = {22, 21};
                MenuItem secondToggle = new MenuItem(0, textIds, null);
                secondToggle.titleId = 19;
                secondToggle.actionCode = 9;

                // Leaving the options screen carries action 11, which saves the options.
                MenuItem backItem = new MenuItem(3, 14, parent);
                backItem.actionCode = 11;
                screen.backItem = backItem;

                screen.listener = this;
                screen.resetSelection();
                break;

            case 4:
                mainForm = new Form(getWidth() - 4, getHeight(), 0, -1, id);
                mainForm.flags |= 1;

                mainForm.frameIndex = 20;

                // Where a runAction case exists, the values line up with it: 7 opens options
                // (screen 3), 18 the portal screen 8, 14 the text screen 13, and 202 screen 77.
                mainForm.addItemWithValue(new MenuItem(0, 4), 12);

                mainForm.addItemWithValue(new MenuItem(0, 28), 3);
                // The portal row is present only when /lang supplied a portalUrl.
                if (portalUrl != null) {
                    mainForm.addItemWithValue(new MenuItem(0, 41), 18);
                }

                mainForm.addItemWithValue(new MenuItem(0, 3), 7);

                mainForm.addItemWithValue(new MenuItem(0, 7), 13);

                mainForm.addItemWithValue(new MenuItem(0, 8), 14);

                mainForm.addItemWithValue(new MenuItem(0, 1), 202);
                mainForm.resetSelection();
                mainForm.listener = this;

                // Building the main menu also builds pauseMenu, which the pause path in run()
                // shows.
                createScreen(6, null);
                screen = mainForm;

                break;

            case 6:
                pauseMenu = new Form(getWidth() - 4, getHeight(), 0, -1, id);
                pauseMenu.flags |= 1;

                // Value 16 resumes the game through runAction case 16, and value 5 opens the quit
                // confirmation, screen 2.
                pauseMenu.addItemWithValue(new MenuItem(0, 17), 16);
                pauseMenu.addItemWithValue(new MenuItem(0, 5), 17);
                pauseMenu.addItemWithValue(new MenuItem(0, 3), 7);
                pauseMenu.addItemWithValue(new MenuItem(0, 7), 13);
                pauseMenu.addItemWithValue(new MenuItem(0, 13), 5);
                pauseMenu.resetSelection();

                pauseMenu.listener = this;
                screen = pauseMenu;
                break;

            case 7:
                screen = new Form(getWidth() - 4, getHeight(), 0, -1, id);

                screen.frameIndex = 17;
                screen.delay = (mainForm.posX >> 1) + 2;
                // The 0x10000 flag makes drawItem place focusMarker at the focused row.
                screen.flags |= 0x10000;
                screen.baseX = screenHeight - screen.posY - 18 - GMIDlet.getImageHeight(7) - 10;
                // Each row's image comes from /lp__ plus the language: a 2-byte length, then that
                // many bytes of image data. A row that fails to load is skipped, and runAction
                // accepts only row codes below 25 + languageCount.
                for (int i = 0; i < languages.length; i++) {
                    try {
                        DataInputStream stream =
                                        new DataInputStream(getClass().getResourceAsStream("/lp__" + languages[i]));
                        short length = stream.readShort();
                        byte[] buffer = new byte[length];
                        stream.readFully(buffer);
                        stream.close();

                        MenuItem item = screen.addContent(0,
                                        Image.createImage(buffer, 0, length));
                        item.actionCode = i + 25;
                    } catch (Exception e) {
                    }
                }

                MenuItem selectItem = new MenuItem(4, null, GMIDlet.images[15]);
                selectItem.titleId = 0;
                screen.closeItem = selectItem;

                screen.resetSelection();
                screen.listener = this;
                // focusMarker is built from Form.pool only when MainMenuScreen.focusMarkerSlot is
                // non-negative; otherwise drawItem draws no marker.
                if (MainMenuScreen.focusMarkerSlot >= 0) {
                    focusMarker = new Form(Form.pool[MainMenuScreen.focusMarkerSlot]);
                    focusMarker.markDirty();
                    Form.startAnimation(MainMenuScreen.focusMarkerSlot, 0);
                    Form.releaseUnusedImages();

                    focusMarker.setVisible(true);
                    focusMarker.setScript(0);
                }
                break;

            case 8:
                screen = new Form(getWidth() - 4, getHeight(), 0, -1, id);

                screen.frameIndex = 17;
                screen.delay = (mainForm.posX >> 1) + 2;
                screen.addContent(2, strings[42]);

                // Confirming runs action 19, which opens portalUrl through openPlatformUrl.
                screen.closeItem = new MenuItem(0, 23, mainForm);
                screen.closeItem.actionCode = 19;
                screen.backItem = new MenuItem(3, 24, mainForm);
                screen.resetSelection();

                screen.listener = this;
                screen.flags |= 0x100;
                break;

            case 10:
                // Confirming runs action 21, which turns option 2 on and shows mainForm; the back
                // item carries action 22.
                screen = new Form(getWidth() - 4, getHeight(), -1, -1, id);

                screen.frameIndex = 17;
                screen.delay = screen.posX / 2;

                MenuItem infoItem = new MenuItem(1, 46, null);
                infoItem.font = 0;
                infoItem.offsetY = 20;
                screen.addItem(infoItem);

                MenuItem soundOnItem = new MenuItem(0, 23);
                soundOnItem.actionCode = 21;
                screen.closeItem = soundOnItem;
                screen.backItem = new MenuItem(3, 24, parent);
                screen.backItem.actionCode = 22;
                screen.listener = this;

                screen.resetSelection();
                break;

            case 13:
                screen = createTextScreen(33, parent);
                break;

            case 20:
                screen = new Form(screenWidth - 4, screenHeight, 0, -1, -1);
                screen.flags = 256;

                screen.frameIndex = 17;
                screen.delay = screenWidth >> 1;

                // readDemoText also sets appendUrl, so the test below sees the value for the
                // current language.
                screen.addContent(2, readDemoText());
                if (appendUrl != null) {
                    screen.closeItem = new MenuItem(0, 23);
                    screen.closeItem.actionCode = 58;
                    screen.backItem = new MenuItem(3, 24, mainForm);
                } else {
                    screen.backItem = new MenuItem(3, 14, mainForm);
                }
                screen.listener = this;

                screen.resetSelection();
                break;

            case 21:
                screen = new Form(screenWidth - 4, screenHeight, 0, -1, -1);
                screen.flags = 256;

                screen.frameIndex = 17;
                screen.delay = screenWidth >> 1;

                // Confirming runs action 60, which opens a URL built from linkType and the current
                // language.
                screen.addTextContent(2, 59, null);
                screen.closeItem = new MenuItem(0, 23);
                screen.closeItem.actionCode = 60;
                screen.backItem = new MenuItem(3, 24, parent);
                screen.resetSelection();
                screen.listener = this;
                break;

            case 77:
                screen = new Form(getWidth() - 4, getHeight(), 0, -1, id);

                screen.frameIndex = 17;
                screen.delay = screen.posX / 2;

                screen.addContent(2, strings[58]);
                // Confirming runs action 4, GMIDlet.requestExit.
                MenuItem closeItem = new MenuItem(0, 23, null);
                closeItem.actionCode = 4;
                screen.closeItem = closeItem;
                screen.backItem = new MenuItem(3, 24, mainForm);
                screen.listener = this;

                screen.resetSelection();
                break;
        }

        return screen;
    }

    public void runAction(MenuItem item, Form parentForm) {
        if (item == null) {
            return;
        }

        // The item's actionCode field holds the action code dispatched here.
        int operation = item.actionCode;
        switch (operation) {
            case 3:
                setActiveScreen(createScreen(9, parentForm));
                break;
            case 4:
                GMIDlet.requestExit();
                break;
            case 5:
                setActiveScreen(createScreen(2, parentForm));
                break;
            case 6:
                // mainForm is shown before the game is released, and onClose runs before gameForm
                // is cleared.
                setActiveScreen(mainForm);
                if (gameForm != null) {
                    gameForm.releaseSprites();
                }
                onClose();
                gameForm = null;
                break;
            case 7:
                setActiveScreen(createScreen(3, parentForm));
                break;
            case 8:
                // Stores the toggle's chosen index as option 2, which starts or stops sound.
                setOption(2, item.index);
                break;
            case 11:
                saveState();
                break;
            case 14:
                setActiveScreen(createScreen(13, parentForm));
                break;
            case 16:
                // A null screen enters the game, and loop state 5 makes the loop thread run the
                // game loop. gameForm must already exist.
                setActiveScreen(null);
                loopState = 5;
                Form.playSound(levelMusic);
                break;
            case 18:
                setActiveScreen(createScreen(8, parentForm));
                break;
            case 19:
                // openPlatformUrl ignores a null portalUrl.
                openPlatformUrl(portalUrl);
                break;
            case 20:
                setOption(1, item.index);
                break;
            case 21:
                setOption(2, 1);
                mainForm.resetSelection();
                setActiveScreen(mainForm);
                break;
            case 22:
                mainForm.resetSelection();
                break;
            case 57:
                setActiveScreen(createScreen(20, parentForm));
                break;
            case 58:
                try {
                    // Failures of platformRequest are ignored, and the main menu is shown either
                    // way.
                    midlet.platformRequest(appendUrl);
                } catch (Exception e) {
                }
                setActiveScreen(mainForm);
                break;
            case 59:
                setActiveScreen(createScreen(21, mainForm));
                break;
            case 60:
                // currentLanguage must be a valid index into languages here.
                openPlatformUrl(Form.buildRequestUrl(linkType,
                                languages[currentLanguage]));
                break;
            case 202:
                setActiveScreen(createScreen(77, parentForm));
                break;
            default:
                // The rows of the language screen (7) carry 25 plus the language's index.
                if (operation >= 25 && operation < 25 + languageCount) {
                    currentLanguage = (byte) (operation - 25);
                    // The new language's text and font load first, then saveState stores
                    // currentLanguage, then screen 10 follows, as it does on first start.
                    loadText();
                    Form.loadFontResource(getClass());
                    saveState();
                    setActiveScreen(createScreen(10, mainForm));
                }
        }
    }

    /**
     * A null form switches to the game and needs gameForm. Leaving the game for any screen, or
     * reaching mainForm after the splash, sets phase 2. Showing mainForm always restarts menu
     * music.
     */
    public void setActiveScreen(Form form) {
        if (form != null) {
            activeScreen = form;
            if ((phase == -1 && form == mainForm) || phase == 1) {
                phase = 2;
            }
            activeScreen.onShow();
            if (form == mainForm) {
                Form.playSound(0);
            }
        } else {
            // Entering the game clears Form.activeItem, and phase 1 routes paint to gameForm.draw.
            Form.activeItem = null;
            phase = 1;
            gameForm.resumePlay();
        }
    }

    private boolean waitForResume() {
        // With no hide since the last call, this returns false at once. Otherwise the loop thread
        // blocks here, checking every 100 ms, until showNotify sets lastShown.
        if (hiddenTime <= 0) {
            return false;
        }

        hiddenTime = 0;
        while (lastShown <= 0) {
            synchronized (sleepLock) {
                try {
                    sleepLock.wait(100);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // Music is scheduled only in the menu phase with no game, for 1000 ms after the canvas
        // reappears; the menu loop plays it once that time passes.
        if (phase == 2 && gameForm == null) {
            musicRestartTime = lastShown + 1000;
        }
        return true;
    }

    private static String[] readStringArray(DataInputStream stream) throws IOException {
        // The format is a 2-byte count, then that many strings in readUTF's form; a count of 0
        // gives an empty array, and a negative count throws.
        short count = stream.readShort();
        String[] data = new String[count];
        for (int i = 0; i < count; i++) {
            data[i] = stream.readUTF();
        }
        return data;
    }

    public static void loadText() {
        synchronized (instance.paintLock) {
            try {
                // currentLanguage must be a valid index; the resource is /text__ plus the language
                // plus .txt.
                DataInputStream stream =
                                new DataInputStream(instance.getClass().getResourceAsStream("/text__" + languages[currentLanguage]
                                + ".txt"));
                // If reading fails here, strings stays null and 0x2000 screens skip drawing; if
                // loadTables fails later, the new strings array is kept.
                strings = null;

                strings = readStringArray(stream);
                loadTables(stream);
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    public boolean loadLanguages() {
        DataInputStream stream =
                        new DataInputStream(getClass().getResourceAsStream("/lang"));
        try {
            // The language list comes first in /lang, followed by the key/value pairs read below.
            languages = GMIDlet.readStringArray(stream);
            languageCount = 0;
            for (int i = 0; i < languages.length; i++) {
                try {
                    // getResourceAsStream gives null for a missing file, so closing the wrapping
                    // stream throws and the language is dropped. Present languages are moved to
                    // the front and counted in languageCount.
                    new DataInputStream(getClass().getResourceAsStream(("/text__" + languages[i]) + ".txt")).close();
                    System.gc();
                } catch (Exception e) {
                    languages[i] = null;
                    continue;
                }

                // Example: for en, xx, de where only xx lacks a text file, en stays at 0, de moves
                // to 1, and languageCount becomes 2.
                languages[languageCount++] = languages[i];
            }

            // the rest of the file is key/value pairs, read until the end of the stream
            while (true) {
                // A key that matches nothing consumes only itself, so a following value is read as
                // the next key.
                String key = stream.readUTF();
                // Both portal keys write portalUrl, so the later one in the file wins.
                if ("portalJadURL".equals(key) || "portalURL".equals(key)) {
                    portalUrl = resolveJadProperty(stream.readUTF());
                }
                if ("communityURL".equals(key)) {
                    Form.baseUrl = resolveJadProperty(stream.readUTF());
                }
                if ("demo".equals(key)) {
                    order = true;
                }
            }
        } catch (Exception e) {
            // The loop has no break, so this catch is the method's only exit: end of stream lands
            // here, closes the stream, sets currentLanguage to 0 and returns false.
            try {
                stream.close();
            } catch (Exception closing) {
            }
            currentLanguage = 0;
            return false;
        }
    }

    private static String resolveJadProperty(String reference) {
        // Strings without the jad: prefix pass through unchanged.
        if (!reference.startsWith("jad:")) {
            return reference;
        }

        String body = reference.substring(4);
        int pipe = body.lastIndexOf('|');
        // Example: "jad:P|Q" with property P set to "a b" gives "Q&url=a+b". If that exceeds 128
        // characters, the plain value "a b" is returned instead, and a missing P gives null.
        if (pipe != -1 && body.substring(pipe + 1).trim().length() != 0) {
            String property = body.substring(0, pipe);
            String prefix = body.substring(pipe + 1);
            String value = midlet.getAppProperty(property);
            if (value == null) {
                return null;
            }

            String escaped = urlEncode(value);
            String resolved = prefix + "&url=" + escaped;
            if (resolved.length() > 128) {
                return value;
            }
            return resolved;
        }

        // With no pipe, or only blanks after it, the text before the pipe names the property, so
        // "jad:P|" returns P's value.
        String property = pipe == -1 ? body : body.substring(0, pipe);
        return midlet.getAppProperty(property);
    }

    private static String urlEncode(String value) {
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // A space becomes '+'; letters, digits, '-', '_' and '.' stay as they are; any other
            // char becomes '%' plus its code in uppercase hex, so '/' gives "%2F".
            if (ch == ' ') {
                encoded.append("+");
            } else if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                encoded.append(ch);
            } else if (ch == '-' || ch == '_' || ch == '.') {
                encoded.append(ch);
            } else {
                encoded.append("%");
                encoded.append(Integer.toHexString(ch).toUpperCase());
            }
        }
        return encoded.toString();
    }

    public Form createTextScreen(int index, Form parent) {
        Form screen = null;
        try {
            DataInputStream stream =
                            new DataInputStream(getClass().getResourceAsStream(("/text__" + languages[currentLanguage]) + ".txt"));

            screen = new Form(getWidth() - 8, getHeight(), 0, -1, 1024);
            screen.flags = 256;
            screen.frameIndex = 20;
            screen.delay = 4;
            // skip the preceding text blocks
            for (int i = 0; i < index; i++) {
                int count = stream.readShort();
                for (int j = 0; j < count; j++) {
                    // Each entry is a 2-byte length followed by its bytes, the form readUTF reads,
                    // so this skips one string without decoding it. Block 0 is strings, 1 is
                    // titles and 2 to 27 are textTable, so index 33 passes 33 blocks.
                    stream.skipBytes(stream.readShort());
                }
            }

            int lineCount = stream.readShort();
            for (int i = 0; i < lineCount; i++) {
                screen.addContent(2, stream.readUTF());
            }

            stream.close();

            // Text block 33, used by screen 13, gets an extra line with strings[25] and the
            // MIDlet-Version property.
            if (index == 33) {
                screen.addContent(1, strings[25] + ": " + midlet.getAppProperty("MIDlet-Version"));
            }
            screen.backItem = new MenuItem(3, 14, parent);
            screen.resetSelection();
        } catch (Exception e) {
        }

        // Exceptions are swallowed, so the result is null when the resource fails before the Form
        // is built.
        return screen;
    }

    private static void saveRecord(DataOutputStream output, ByteArrayOutputStream buffer, boolean updateOnly) {

        try {
            // Fields follow the header, language and extra data in this order, and readRecord
            // reads them in the same order.
            output.writeLong(Form.installTime);

            output.writeInt(Form.firstKeyTime);
            output.writeInt(Form.randomValue);

            for (int i = 0; i < 5; i++) {
                output.writeInt(recordValues[i]);
                // A null string is saved as "", so after readRecord it comes back as "" rather
                // than null.
                if (recordStrings[i] != null) {
                    output.writeUTF(recordStrings[i]);
                } else {
                    output.writeUTF("");
                }
            }

            buffer.close();
            output.close();
            byte[] data = buffer.toByteArray();

            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("op", true);
                // A new store gets the data as its first record; later saves replace record 1, the
                // only record readRecord reads.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException ignored) {
                }
            }
        } catch (Exception e) {
        }
    }

    public void readExtra(DataInputStream input) {
    }

    public void readRecord() {

        DataInputStream input = null;

        RecordStore store = null;
        // With no record stores at all, the read is skipped and the values start empty.
        if (RecordStore.listRecordStores() != null) {
            try {
                // The store is opened without creating it; if opening it or reading record 1
                // fails, the store is deleted so the next save starts fresh.
                store = RecordStore.openRecordStore("op", false);
                // getRecord hands back the record as a byte array, so this stream no longer needs
                // the store that the finally closes.
                input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } catch (Exception e) {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException exception) {
                    }
                    store = null;
                }
                try {
                    RecordStore.deleteRecordStore("op");
                } catch (RecordStoreException exception) {
                }
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException exception) {
                    }
                }
            }
        }
        // The arrays are fresh on each call, so without a record the five values stay 0 and the
        // strings stay null.
        recordValues = new int[5];
        recordStrings = new String[5];

        if (input != null) {
            try {
                input.readFully(header);
                currentLanguage = input.readByte();
                readExtra(input);

                Form.installTime = input.readLong();
                Form.firstKeyTime = input.readInt();
                Form.randomValue = input.readInt();

                for (int i = 0; i < 5; i++) {
                    recordValues[i] = input.readInt();
                    recordStrings[i] = input.readUTF();
                }
            } catch (Exception e) {
                // A record that ends early or is malformed resets the five pairs; the header,
                // language and fields read before the failure keep what was read.
                for (int i = 0; i < 5; i++) {
                    recordValues[i] = 0;
                    recordStrings[i] = null;
                }
            } finally {
                try {
                    input.close();
                } catch (IOException exception) {
                }
            }
        }
    }

    private String readDemoText() {
        InputStream resourceAsStream = getClass().getResourceAsStream("/lang");
        String message = null;
        try {
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // skip the language list
            GMIDlet.readStringArray(stream);
            // Both keys use the lowercased language, e.g. demoMsg__en for EN.
            String messageKey = "demoMsg__" + languages[currentLanguage].toLowerCase();
            String urlKey = "demoURL__" + languages[currentLanguage].toLowerCase();
            // Cleared first, so a language without a URL leaves appendUrl null.
            appendUrl = null;
            // Reading runs until the end of the stream throws; the catch is the normal exit, and a
            // missing message returns null.
            while (true) {
                String key = stream.readUTF();
                if (messageKey.equals(key)) {
                    message = stream.readUTF();
                }
                if (urlKey.equals(key)) {
                    appendUrl = stream.readUTF();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            } catch (Exception e) {
            }
        }
        return message;
    }

    private void openPlatformUrl(String url) {
        // A null URL does nothing and keeps the current screen.
        if (url == null) {
            return;
        }
        // Sound stops before the request, and showing mainForm afterwards starts menu music again
        // through setActiveScreen.
        Form.stopSound();
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
        setActiveScreen(mainForm);
    }
}
