import static org.junit.Assert.fail;

/**
 * Test helper: starts MicroEmulator in this JVM with the real GMIDlet (surefire gives each test
 * class a JVM of its own, so each class starts from a fresh in-memory record store) and lets a
 * test press keys and wait for the game's state.
 */
public final class Phone {
    interface Condition {
        boolean holds();
    }

    private static GameScreen screen;

    /**
     * Starts the MIDlet once and waits until the menu loop runs its first screen (onInit shows it
     * in loop state 2, where a key pressed would be dropped).
     */
    public static synchronized GameScreen start() {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--device", "org/microemu/device/large/device.xml", "GMIDlet"});
                }
            });
            host.setDaemon(true);
            host.start();
            waitFor("the first screen", new Condition() {
                public boolean holds() {
                    return GameScreen.instance != null && GameScreen.instance.loopState >= 3;
                }
            });
            screen = GameScreen.instance;
        }
        return screen;
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the screen with this id is active. */
    public static Form waitForScreen(final int id) {
        waitFor("screen " + id, new Condition() {
            public boolean holds() {
                return screen.activeScreen != null && screen.activeScreen.rightBound == id;
            }
        });
        return screen.activeScreen;
    }

    /** Starts the game and answers its first screens (language, then sound) with the left soft key. */
    public static GameScreen atMainMenu() {
        start();
        while (screen.activeScreen.rightBound == 7 || screen.activeScreen.rightBound == 10) {
            final Form before = screen.activeScreen;
            press(-6);
            waitFor("the next screen", new Condition() {
                public boolean holds() {
                    return screen.activeScreen != before;
                }
            });
        }
        return screen;
    }

    /** Leaves a running game through the pause menu (action 6) and shows the main menu. */
    public static GameScreen toMainMenu() {
        atMainMenu();
        if (screen.loopState == 5) {
            press(-6);
            waitFor("the pause", new Condition() {
                public boolean holds() {
                    return screen.loopState == 3;
                }
            });
        }
        if (GameScreen.gameForm != null) {
            MenuItem menu = new MenuItem(0, 13);
            menu.actionCode = 6;
            screen.runAction(menu, screen.pauseMenu);
        }
        screen.setActiveScreen(screen.mainForm);
        screen.mainForm.resetSelection();
        return screen;
    }

    /** Types a code: '#' and its three keys. */
    public static void type(String code) {
        press('#');
        for (int i = 0; i < 3; i++) {
            press(code.charAt(i));
        }
    }

    /** Presses and releases a key; in the menus, waits until the loop has taken it. */
    public static void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
        if (screen.phase != 1 && screen.loopState == 3) {
            waitFor("key " + key + " to be taken", new Condition() {
                public boolean holds() {
                    return screen.pendingKey == 0 || screen.loopState != 3;
                }
            });
        }
    }

    /** The text of a menu row, as updateSoftKeys labels it. */
    public static String text(MenuItem item) {
        return item.value instanceof String ? (String) item.value : GameScreen.strings[item.ids[0]];
    }

    /** Starts level n from the menus as the level list does (action 100 + n) and waits for play. */
    public static Form playLevel(int n) {
        atMainMenu();
        if (screen.loopState == 5) {
            press(-6);
            waitForScreen(6);
        }
        MenuItem level = new MenuItem(0, 4);
        level.actionCode = 100 + n;
        screen.runAction(level, screen.mainForm);
        waitFor("level " + n, new Condition() {
            public boolean holds() {
                return screen.loopState == 5 && screen.phase == 1 && Form.frameCount > 3;
            }
        });
        return GameScreen.gameForm;
    }

    /** Runs the change between two frames of the game loop (update waits on the game's monitor). */
    public static void between(Runnable change) {
        synchronized (GameScreen.gameForm) {
            change.run();
        }
    }

    /** Waits for n more frames of the game loop. */
    public static void frames(int n) {
        final int end = Form.frameCount + n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                return Form.frameCount >= end;
            }
        });
    }

    /** Holds a key for n whole frames of the game loop. */
    public static void hold(int key, int n) {
        screen.keyPressed(key);
        frames(n + 1);
        screen.keyReleased(key);
    }

    /** Puts a sprite at a pixel position (feet), between frames. */
    public static void place(final Form sprite, final int x, final int y) {
        between(new Runnable() {
            public void run() {
                sprite.posX = x;
                sprite.posY = y;
                sprite.fixedX = x << 8;
                sprite.fixedY = y << 8;
                sprite.velocity = 0;
                sprite.speedX = 0;
            }
        });
    }
}
