/*
 * Runs the game's main loop on its own thread and drives a startup sequence, the menus and the
 * race from one shared static state number. The run loop performs each state's logic and paint()
 * draws it. Startup loads the soft key sprites, sound and saved record in state 0, then goes
 * through a language list (7), a music prompt (6), brand images (5), a timed splash (8) and a
 * title splash (2), after which MenuController and RaceScreen take over. Key events set bitmasks
 * that the loop consumes. The class also persists progress in a record store, loads the text
 * table, wraps text and supplies random and property helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * Toggled every frame in state 100. On frames where it is true, both the repaint and the sleep
     * are skipped, so the race gets two logic updates per painted, paced frame.
     */
    public static boolean blink = false;
    /**
     * While true, soundCommand(2) is retried on each unpaused frame until it returns nonzero.
     */
    private boolean pendingSave;
    /**
     * Polled and cleared at the start of each loop pass. It clears input and issues sound command
     * 1, leaving a race in scene state 0 or 1 for menu screen 200.
     */
    public static boolean stateChanged;
    public static boolean running;
    public static boolean paused;
    /**
     * -1 means none. Any other value is replayed with soundCommand(3, loopingSound) when state 4
     * is left.
     */
    public static int loopingSound = -1;
    public static boolean optionOn = false;
    public static boolean musicEnabled = true;
    private RaceScreen currentScene;
    private static Display display;
    public static Main midlet;
    public static GameScreen instance;
    public static Random random = new Random();
    /**
     * Incremented only after a frame's logic completes. Bit 4 makes the title prompt show in
     * frames 4 to 7 of every 8.
     */
    private static int frameCount;
    /**
     * Millisecond time truncated to int, used for the 2000 ms timers in states 5 and 8. Both sides
     * of each comparison are truncated the same way, so the difference stays correct across
     * wraparound.
     */
    private int lastLoadTime;
    public static Sprite[] softKeys;
    public static int state = -1;
    /**
     * True while startRace runs. In state 10 it stops menu input and menu painting.
     */
    private static boolean loading = false;
    /**
     * Number of the next brandN.png to load, starting from 0.
     */
    private static int brandIndex;
    private static Sprite brandImage;
    /**
     * Shared by the two-item music prompt (0 or 1) and the language list, where it ranges over
     * menuLabels.
     */
    private int menuIndex;
    private static Sprite splashImage;
    /**
     * Parallel to menuLabels. Entry i is the text file loaded when label i is chosen.
     */
    private String[] menuFiles;
    private String[] menuLabels;
    public static boolean softKeysSwapped;
    private static long lastFrameTime;
    private static int animFrame;
    /**
     * Read from the record, incremented at each run of state 0 and written back by saveRecord.
     */
    private static int launchCount;
    public static String[] texts;
    /**
     * keysHeld keeps the bits of keys currently down. keysPressed keeps bits pressed since they
     * were last consumed.
     */
    public static int keysHeld;
    private static int keysPressed;
    /**
     * Key sequence checked by checkCombo: eight presses, matched one mask per step.
     */
    private static int[] comboMasks = {1, 2, 1, 2, 4, 4, 8, 8};
    private static int comboIndex;

    /**
     * The loop thread is started here, so run() can begin before the constructor returns. instance
     * and display are set first because the loop and readTexts use them.
     */
    public GameScreen(Main midlet) {
        GameScreen.midlet = midlet;
        instance = this;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Each pass of the loop handles one frame and aims for 60 ms per painted frame. Every
     * exception inside a pass is swallowed, so the loop continues.
     */
    public final void run() {
        running = true;
        state = 0;

        while (running) {
            long startTime = System.currentTimeMillis();

            try {
                if (stateChanged) {
                    stateChanged = false;
                    clearInput();

                    // During a race whose scene is in state 0 or 1, control goes to menu screen
                    // 200. Otherwise only sound stops, and pendingSave is set unless screen 200 is
                    // already up.
                    if (state == 100 && (currentScene.state == 0 || currentScene.state == 1)) {
                        MenuController.resetLayout();
                        GameCanvas.soundCommand(1);
                        MenuController.setScreen(200);
                    } else {
                        GameCanvas.soundCommand(1);
                        if (MenuController.screen != 200) {
                            pendingSave = true;
                        }
                    }
                }

                // While paused, logic and repaint are skipped. The 60 ms pacing below still
                // applies whenever blink is false.
                if (!paused) {
                    try {
                        if (pendingSave) {
                            pendingSave = GameCanvas.soundCommand(2) == 0;
                        }

                        if (state == 100) {
                            blink = !blink;
                        } else {
                            blink = false;
                        }

                        switch (state) {
                            case 0: {
                                // Cut the soft key sheet into cells a third of its width wide
                                Sprite sheet = new Sprite(ResourceLoader.getResourceById(65537));
                                // Example: a 48-pixel-wide, 12-pixel-high sheet gives cellW 16,
                                // cols 3 and rows 1, so softKeys gets three 16x12 cells.
                                // drawSoftKeys indexes these cells as 0 to 2.
                                int cellW = sheet.width / 3;
                                int cellH = sheet.height;
                                int cols = sheet.width / cellW;
                                int rows = sheet.height / cellH;
                                Sprite[] cells = new Sprite[rows * cols];
                                int idx = 0;

                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols; col++) {
                                        cells[idx++] = new Sprite(sheet, col * cellW, row * cellH, cellW, cellH);
                                    }
                                }

                                softKeys = cells;
                                GameCanvas.soundCommand(0);
                                GameCanvas.soundCommand(4, 0);
                                GameCanvas.soundCommand(4, 14);
                                GameCanvas.soundCommand(4, 10);

                                // A value of "1" moves the soft keys to the opposite sides, and
                                // any other value sets the normal layout. A missing property keeps
                                // the current value.
                                String skVal = getProperty("ms-skPos");
                                if (skVal != null) {
                                    softKeysSwapped = skVal.equals("1");
                                }

                                DemoScreen.init(1);
                                // Saved progress is read only outside demo mode, before
                                // launchCount is incremented, so the stored count grows by one per
                                // startup.
                                if (!DemoScreen.isDemo()) {
                                    loadRecord(0);
                                }

                                launchCount++;
                                // Moves state on to 7 for the language list, or through
                                // openMainMenu to 6.
                                loadLanguage();
                                break;
                            }

                            case 10:
                                if (!loading) {
                                    MenuController.handleInput();
                                }
                                break;

                            case 100:
                                // consumeKey(128) is evaluated first, so a press of key 128 is
                                // consumed even when the scene is not in state 0 and the update
                                // runs instead.
                                if (consumeKey(128) && currentScene.state == 0) {
                                    MenuController.resetLayout();
                                    MenuController.setScreen(200);
                                    GameCanvas.soundCommand(1);
                                } else {
                                    currentScene.update();
                                }
                                break;

                            case 40:
                                // State 40 shows the loading text for one frame before the menu
                                // state.
                                state = 10;
                                break;

                            case 30:
                                DemoScreen.update();
                                break;

                            case 6:
                                // Either confirm key accepts the choice. Item 0 turns music on and
                                // item 1 turns it off. loadBrand(true) then shows brand0 at once,
                                // without waiting for the 2000 ms timer.
                                if (consumeKey(16) || consumeKey(64)) {
                                    musicEnabled = menuIndex == 0;
                                    brandIndex = 0;
                                    clearInput();
                                    state = 5;
                                    loadBrand(true);
                                } else if (consumeKey(1)) {
                                    // Up and down wrap within the two items: 0 up goes to 1 and 1
                                    // down goes to 0.
                                    menuIndex--;
                                    if (menuIndex < 0) {
                                        menuIndex = 1;
                                    }
                                } else if (consumeKey(2)) {
                                    menuIndex++;
                                    if (menuIndex > 1) {
                                        menuIndex = 0;
                                    }
                                }
                                break;

                            case 2:
                                // Any key leaves the title splash. The image is dropped before the
                                // menus are built.
                                if (consumeAnyKey()) {
                                    splashImage = null;
                                    MenuController.initMenu();
                                    MenuController.setScreen(0);
                                }
                                break;

                            case 5:
                                loadBrand(false);
                                break;

                            case 8: {
                                boolean skip = false;
                                if (consumeKey(64)) {
                                    skip = true;
                                } else if ((int) System.currentTimeMillis() - lastLoadTime > 2000) {
                                    skip = true;
                                }
                                if (skip) {
                                    showSplash();
                                }
                                break;
                            }

                            case 7:
                                if (consumeKey(16) || consumeKey(64)) {
                                    // Loads the chosen language's text table before openMainMenu
                                    // formats text 29 from it. menuFiles is then released.
                                    loadTextResource(menuFiles[menuIndex]);
                                    openMainMenu();
                                    menuFiles = null;
                                } else if (consumeKey(1)) {
                                    // Wraps over the list. With 3 labels, moving up from 0 selects
                                    // 2 and moving down from 2 selects 0.
                                    menuIndex--;
                                    if (menuIndex < 0) {
                                        menuIndex = menuLabels.length - 1;
                                    }
                                } else if (consumeKey(2)) {
                                    menuIndex++;
                                    if (menuIndex > menuLabels.length - 1) {
                                        menuIndex = 0;
                                    }
                                }
                                break;

                            case 4:
                                if (consumeAnyKey()) {
                                    // Returning to state 0 reruns the whole startup step on the
                                    // next frame.
                                    state = 0;
                                    if (loopingSound != -1) {
                                        GameCanvas.soundCommand(3, loopingSound);
                                    }
                                }
                                break;
                        }

                        frameCount++;
                    } catch (Throwable t2) {
                    }

                    // Skipped on blink frames, so the race is drawn only every other logic update.
                    if (!blink) {
                        GameCanvas.repaintCanvas();
                    }
                }

                if (!blink) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    // Example: a frame that took 15 ms sleeps 45 ms. Frames of 60 ms or longer,
                    // and blink frames, do not sleep.
                    if (elapsed < 60) {
                        Thread.sleep(60 - elapsed);
                    }
                }
            } catch (Exception e) {
            }
        }

        // Reached once running becomes false. Sound is stopped before the MIDlet is destroyed.
        GameCanvas.soundCommand(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Draws the screen for the current state. Nothing is drawn until the loop has set running, and
     * any Throwable during drawing is swallowed.
     */
    public final void paint(Graphics g) {
        if (!running) {
            return;
        }

        try {
            switch (state) {
                case 2:
                    fillBackground(g, 0);
                    int sp = Painter.metrics[0];
                    splashImage.draw(g, GameCanvas.centerX, GameCanvas.centerY, 3);
                    if (DemoScreen.isDemo()) {
                        Painter.drawText(5, g, texts[64], GameCanvas.screenWidth >> 1, sp, Graphics.HCENTER | Graphics.TOP);
                    }
                    // Blinks the prompt with a period of 8 frames, which is about half a second at
                    // 60 ms per frame.
                    if ((frameCount & 4) != 0) {
                        Painter.drawText(5, g, texts[55], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (sp << 1), Graphics.HCENTER | Graphics.TOP);
                    }
                    break;

                case 8:
                    fillBackground(g, 0);
                    splashImage.draw(g, GameCanvas.centerX, 2, Graphics.HCENTER | Graphics.TOP);
                    // The text is placed 4 pixels plus Painter.metrics[3] below the bottom of the
                    // splash image, which is drawn 2 pixels from the top.
                    Painter.drawText(3, g, 30, GameCanvas.centerX, 4 + splashImage.height + Painter.metrics[3], GameCanvas.screenWidth, Graphics.HCENTER | Graphics.TOP);
                    break;

                case 5:
                    fillBackground(g, 0);
                    if (brandImage != null) {
                        // Centers the image, because minus binds tighter than the shift. Example:
                        // a 100-pixel image on a 176-pixel screen gets x = 76 >> 1 = 38.
                        brandImage.draw(g, GameCanvas.screenWidth - brandImage.width >> 1, GameCanvas.screenHeight - brandImage.height >> 1);
                    }
                    break;

                case 100:
                    currentScene.paint(g);
                    break;

                case 30:
                    DemoScreen.paint(g);
                    break;

                case 6: {
                    fillBackground(g, 0);
                    g.setColor(20110);
                    // Builds the music prompt: an outer frame, a title bar with texts[2], then a
                    // panel with two rows. Row 0 sits at centerY and row 1 sits metrics[2] + 4
                    // lower.
                    g.fillRect(2, 36, GameCanvas.screenWidth - 4, GameCanvas.centerY + Painter.metrics[2] - 40 + Painter.metrics[2] + 8 + 6 + 1);
                    g.setColor(37119);
                    g.fillRect(4, 38, GameCanvas.screenWidth - 4 - 2 - 2, Painter.metrics[2] + 4);

                    drawFontText(g, 5, texts[2], 7734, 15646464, GameCanvas.screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);

                    g.setColor(11131647);
                    g.fillRect(4, 40 + Painter.metrics[2] + 4, GameCanvas.screenWidth - 4 - 2 - 2, GameCanvas.centerY + Painter.metrics[2] - 40 - 2 + 6 + 1);
                    g.setColor(37119);
                    g.drawRect(5, 40 + Painter.metrics[2] + 4 + 1, GameCanvas.screenWidth - 4 - 2 - 2 - 3, GameCanvas.centerY + Painter.metrics[2] - 40 - 2 - 3 + 6 + 1);

                    // Highlight follows menuIndex. With metrics[2] = 12, row 1 starts 16 pixels
                    // below row 0.
                    int py = GameCanvas.centerY + (Painter.metrics[2] + 4) * menuIndex;
                    g.setColor(15646464);
                    g.fillRect(8, py, GameCanvas.screenWidth - 4 - 2 - 2 - 3 - 3 - 3, Painter.metrics[2] + 2);

                    // Anchor 33 is HCENTER | BOTTOM. The first label sits on the bottom of row 0,
                    // and the second hangs from the top of row 1.
                    Painter.drawText(2, g, 53, GameCanvas.centerX, GameCanvas.centerY + Painter.metrics[2] + 2, 33);
                    Painter.drawText(2, g, 54, GameCanvas.centerX, GameCanvas.centerY + Painter.metrics[2] + 6, Graphics.TOP | Graphics.HCENTER);

                    g.setColor(17792);
                    g.drawRect(8, GameCanvas.centerY - 1, GameCanvas.screenWidth - 4 - 2 - 2 - 3 - 3 - 3, Painter.metrics[2] + 2);
                    g.drawRect(8, GameCanvas.centerY - 1 + Painter.metrics[2] + 2 + 2, GameCanvas.screenWidth - 4 - 2 - 2 - 3 - 3 - 3, Painter.metrics[2] + 2);

                    drawSoftKeys(g, 2);
                    break;
                }

                case 7: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                    int nItems = menuLabels.length;
                    Font f = g.getFont();
                    int miH = f.getHeight() + 2;
                    // The shift binds looser than minus, so gaps are (nItems - 1) * 2. Example:
                    // font height 14 gives miH 16, and 3 items give boxH 48 + 4 + 4 = 56. On a
                    // 208-pixel screen, boxTop is (208 - 60) >> 1 = 74.
                    int boxH = nItems * miH + (nItems - 1 << 1) + 4;
                    int boxTop = GameCanvas.screenHeight - (boxH + 2 + 2) >> 1;

                    g.setColor(20110);
                    g.fillRect(GameCanvas.screenWidth - 100 >> 1, boxTop, 100, boxH + 2 + 2);
                    g.setColor(11131647);
                    g.fillRect(GameCanvas.screenWidth - 94 >> 1, boxTop + 2, 94, boxH);

                    for (int i = 0; i < nItems; i++) {
                        // Rows start 4 pixels below the frame top and are spaced miH + 2 apart,
                        // which matches the gaps counted in boxH.
                        int itemY = boxTop + 2 + 2 + i * (miH + 2);
                        if (i == menuIndex) {
                            g.setColor(15646464);
                            g.fillRect(GameCanvas.screenWidth - 84 >> 1, itemY, 84, miH);
                        }
                        g.setColor(20110);
                        g.drawRect(GameCanvas.screenWidth - 84 >> 1, itemY, 84, miH);
                        // Anchor 20 is TOP | LEFT. The x value centers the label's measured width,
                        // and the y value centers the font inside the row.
                        g.drawString(menuLabels[i], GameCanvas.screenWidth - f.stringWidth(menuLabels[i]) >> 1, itemY + (miH - f.getHeight() >> 1), 20);
                    }
                    drawSoftKeys(g, 2);
                    break;
                }

                case 10:
                    if (!loading) {
                        MenuController.paint(g);
                    }
                    break;

                case 4:
                    fillBackground(g, 0);
                    Painter.drawText(1, g, texts[55], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - Painter.metrics[0] >> 1, Graphics.HCENTER | Graphics.TOP);
                    break;

                case 3:
                case 40:
                    fillBackground(g, 0);
                    // State 3 is set only for the duration of waitFrame's repaint. texts can still
                    // be null before any language file has been read, hence the "..." fallback.
                    Painter.drawText(5, g, texts == null ? "..." : texts[52], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - Painter.metrics[1] >> 1, Graphics.HCENTER | Graphics.TOP);
                    break;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Prepares a race, calling waitFrame between the heavy steps so the loading screen keeps being
     * repainted. The RaceScreen is created once and reused on later calls. A failure in loadTrack
     * is printed, and the state still moves to 100.
     */
    public final void startRace() {
        loading = true;
        waitFrame();
        GameCanvas.soundCommand(1);
        waitFrame();
        System.gc();
        waitFrame();

        try {
            if (currentScene == null) {
                currentScene = new RaceScreen();
            }
            waitFrame();
            currentScene.loadTrack();
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameCanvas.soundCommand(3, 14);
        waitFrame();
        loading = false;
        state = 100;
    }

    /**
     * With skip true, the next brand image loads immediately. Otherwise key 64 ends the brand
     * sequence, or a new image loads every 2000 ms. Example: if brand0.png and brand1.png exist,
     * brand1 follows brand0 after 2 s. Two seconds later, brand2.png is missing and the splash
     * state 8 starts.
     */
    private void loadBrand(boolean skip) {
        boolean skipSplash = false;

        if (!skip && consumeKey(64)) {
            skipSplash = true;
        } else if ((int) System.currentTimeMillis() - lastLoadTime > 2000 || skip) {
            try {
                brandImage = null;
                byte[] data = ResourceLoader.readFile("brand" + brandIndex + ".png");
                if (data != null) {
                    brandImage = new Sprite(data);
                }
                // A missing file or failed decode ends the sequence. brandIndex still advances,
                // but it is reset to 0 before the next sequence.
                if (brandImage == null) {
                    skipSplash = true;
                }
                brandIndex++;
                lastLoadTime = (int) System.currentTimeMillis();
            } catch (Exception e) {
                skipSplash = true;
            }
        }

        if (skipSplash) {
            brandImage = null;
            state = 8;
            // Restarts the timer so state 8 waits its own full 2000 ms.
            lastLoadTime = (int) System.currentTimeMillis();
            clearInput();

            try {
                splashImage = new Sprite(ResourceLoader.getResourceById(65538));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private void openMainMenu() {
        // Item 1 is preselected, so confirming straight away turns music off.
        state = 6;
        menuIndex = 1;

        // Text 29 receives the MIDlet-Version property in its %U slot. It is wrapped to the screen
        // width minus 26, for example 150 pixels on a 176-pixel screen, and handed to
        // MenuController for scrolling.
        String title = formatText(29, getProperty("MIDlet-Version"));
        int tx = GameCanvas.screenWidth - 6;
        MenuController.scrollLimit = Painter.textHeight(2, title, tx - 20);
        MenuController.scrollLines = wrapText(title, tx - 20, 2);
    }

    private static void showSplash() {
        GameCanvas.soundCommand(3, 0);
        clearInput();
        state = 2;

        try {
            splashImage = new Sprite(ResourceLoader.getResourceById(65536));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void restart() {
        MenuController.initMenu();
        MenuController.setScreen(0);
    }

    /**
     * The ms-multiLang property picks the text source. If it is absent, lang.dat is used. A value
     * of "1" reads a list from multi.dat: a count, then all labels, then all file names, then
     * state 7. Any other value is itself the file name. If multi.dat cannot be read, the state is
     * left unchanged.
     */
    private void loadLanguage() {
        String lang = getProperty("ms-multiLang");
        if (lang != null) {
            if (lang.equals("1")) {
                try {
                    byte[] data = ResourceLoader.readFile("multi.dat");
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    int count = dis.readInt();
                    menuLabels = new String[count];
                    menuFiles = new String[count];
                    for (int i = 0; i < count; i++) menuLabels[i] = dis.readUTF();
                    for (int i = 0; i < count; i++) menuFiles[i] = dis.readUTF();
                    state = 7;
                } catch (Exception e) {
                }
            } else {
                loadTextResource(lang);
                openMainMenu();
            }
        } else {
            loadTextResource("lang.dat");
            openMainMenu();
        }
    }

    private static void loadTextResource(String path) {
        // The leading slash makes getResourceAsStream resolve the path from the JAR root rather
        // than from this class's package.
        readTexts("/" + path);
    }

    /**
     * Bit 1 draws cell 1 on the right, or cell 2 there when bit 4 is set instead. Bit 2 draws cell
     * 0 on the left, or cell 2 when bit 8 is set instead. softKeysSwapped mirrors the sides. All
     * cells are sized from cell 0.
     */
    public static void drawSoftKeys(Graphics g, int keys) {
        int rightX = GameCanvas.screenWidth - softKeys[0].width - 1;
        int bottomY = GameCanvas.screenHeight - softKeys[0].height;

        if ((keys & 16) != 0) {
            // Because of precedence, this adds (-height) >> 1 negated. A 12-pixel key moves 6
            // pixels down, and a 13-pixel key moves 7.
            bottomY -= 0 - softKeys[0].height >> 1;
        }

        if ((keys & 1) != 0) {
            softKeys[1].draw(g, softKeysSwapped ? 1 : rightX, bottomY);
        } else if ((keys & 4) != 0) {
            softKeys[2].draw(g, softKeysSwapped ? 2 : rightX - 1, bottomY);
        }

        if ((keys & 2) != 0) {
            softKeys[0].draw(g, softKeysSwapped ? rightX : 1, bottomY);
        } else if ((keys & 8) != 0) {
            softKeys[2].draw(g, softKeysSwapped ? rightX : 1, bottomY);
        }
    }

    public static int getSoftKeyHeight() {
        return softKeys[0].height;
    }

    /**
     * Waits until at least 10 ms have passed since the previous call. It then repaints the loading
     * screen by setting state 3 only around repaintCanvas and restoring the caller's state
     * afterwards.
     */
    public static void waitFrame() {
        long elapsed = System.currentTimeMillis() - lastFrameTime;
        if (elapsed < 10) {
            try {
                Thread.sleep(10 - elapsed);
            } catch (InterruptedException e) {
            }
        }

        if (System.currentTimeMillis() - lastFrameTime >= 10) {
            int savedState = state;
            state = 3;
            GameCanvas.repaintCanvas();
            state = savedState;

            // Cycles 0 to 7, for example 7 becomes 8 % 8 = 0.
            animFrame = ++animFrame % 8;
            lastFrameTime = System.currentTimeMillis();
        }
    }

    public final void commandAction(Command c, Displayable d) {
    }

    /**
     * Record 1 of store "dirt" holds, in order: an int launch count, the optionOn boolean, one
     * boolean per trackLocked entry and the int MenuController.lastIndex. The order must match
     * saveRecord. An empty store leaves the defaults. A short record stops reading partway,
     * keeping the values already read.
     */
    private static void loadRecord(int slot) {
        String name = "dirt";
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                launchCount = dis.readInt();
                optionOn = dis.readBoolean();
                for (int i = 0; i < GameCanvas.trackLocked.length; i++) {
                    GameCanvas.trackLocked[i] = dis.readBoolean();
                }
                MenuController.lastIndex = dis.readInt();
                dis.close();
                bais.close();
            }
        } catch (Exception e) {
        } finally {
            closeRecord(rs);
        }
    }

    /**
     * Writes the same layout that loadRecord reads. On an empty store, addRecord creates the
     * record, which gets id 1 because record ids start at 1; later calls overwrite id 1. Returns
     * false on any exception, and the store is closed in every case.
     */
    public static boolean saveRecord(int slot) {
        String name = "dirt";
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(launchCount);
            dos.writeBoolean(optionOn);
            for (int i = 0; i < GameCanvas.trackLocked.length; i++) {
                dos.writeBoolean(GameCanvas.trackLocked[i]);
            }
            dos.writeInt(MenuController.lastIndex);

            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();

            if (rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeRecord(rs);
        }
    }

    /**
     * Accepts null for a store that failed to open, and ignores close errors.
     */
    private static void closeRecord(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deleting a missing store is ignored. Of the in-memory state, only the track locks are reset:
     * every track is locked again except trackIds[0].
     */
    public static void resetRecord() {
        String rsName = "dirt";
        try {
            RecordStore.deleteRecordStore(rsName);
        } catch (Exception e) {
        }

        for (int i = 0; i < GameCanvas.trackLocked.length; i++) {
            GameCanvas.trackLocked[i] = true;
        }
        GameCanvas.trackLocked[GameCanvas.trackIds[0]] = false;
    }

    /**
     * The stream is an int count followed by that many UTF strings. The array is replaced before
     * reading, so a failure partway leaves null entries after the last string read.
     */
    private static void readTexts(String path) {
        try {
            InputStream is = instance.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);

            int count = dis.readInt();
            texts = new String[count];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    public static String getText(int index) {
        // Indexes past the table return a marker string naming the index instead of throwing.
        return index < texts.length ? texts[index] : "No text: " + index;
    }

    // Replaces the first "%U" in the text with the given value
    public static String formatText(int index, String value) {
        String template = getText(index);
        String placeholder = "%U";
        String replaced = template;
        int pos = template.indexOf(placeholder);
        if (pos != -1) {
            // Example: for template "Ver %U!" with value "x", pos is 4 and the result is "Ver x!".
            // Only the first %U is replaced.
            replaced = template.substring(0, pos) + value + template.substring(pos + placeholder.length());
        }
        return replaced;
    }

    // Splits text into lines no wider than maxWidth, breaking at spaces, newlines and wide characters
    public static String[] wrapText(String input, int maxWidth, int fontType) {
        Vector lines = new Vector();
        int pos = 0;
        int inputLen = input.length();
        String candidate = null;

        // Each outer pass builds one line starting at pos. The inner loop extends the candidate
        // word by word through findLineBreak, and it never extends past the next newline.
        while (true) {
            int newlinePos = input.indexOf('\n', pos);
            int lastBreak = pos;

            while (true) {
                String previous = candidate;
                int breakPoint = findLineBreak(input, lastBreak);

                if (newlinePos > -1 && newlinePos < breakPoint) {
                    breakPoint = newlinePos;
                }

                candidate = input.substring(pos, breakPoint).trim();
                int candidateWidth = Painter.textWidth(fontType, candidate);

                // If a line's first word is too wide on its own, characters are cut from its end
                // until it fits. A wider extension falls back to the previous candidate and breaks
                // at the last word boundary.
                if (candidateWidth > maxWidth) {
                    if (lastBreak == pos) {
                        for (int i = candidate.length() - 1; i > 0; i--) {
                            String shorter = candidate.substring(0, i);
                            if (Painter.textWidth(fontType, shorter) <= maxWidth) {
                                candidate = shorter;
                                breakPoint = lastBreak + i;
                                break;
                            }
                        }
                    } else {
                        breakPoint = lastBreak;
                        candidate = previous;
                    }
                } else if (breakPoint == newlinePos) {
                    // Steps past the newline so it does not begin the next line.
                    breakPoint++;
                } else if (breakPoint < inputLen) {
                    // The candidate fits and text remains, so its end is remembered and another
                    // word is tried.
                    lastBreak = breakPoint;
                    continue;
                }

                lines.addElement(candidate);
                pos = breakPoint;

                // Example: if "ab cd" fits but "ab cd ef" does not, the break falls back to index
                // 6. "ab cd" is added, and the next pass yields "ef" and returns two lines.
                if (breakPoint < inputLen) {
                    break;
                }

                String[] result = new String[lines.size()];
                lines.copyInto(result);
                return result;
            }
        }
    }

    // Returns the index after the next word, or at the next wide character
    private static int findLineBreak(String text, int from) {
        // A wide character breaks by itself. Otherwise the break falls just after the next space,
        // or at the end of the text. A wide character inside that word is returned as an earlier
        // break so that it starts its own piece.
        char first = text.charAt(from);

        if (isWideChar(first)) {
            return from + 1;
        }

        int lineEnd;
        // Matches index 0 only, so the loop just steps past a space at the very start of the text.
        while ((lineEnd = text.indexOf(' ', from)) == 0) {
            from++;
        }

        if (lineEnd == -1) {
            lineEnd = text.length();
        } else {
            lineEnd++;
        }

        for (int i = from + 1; i < lineEnd; i++) {
            if (isWideChar(text.charAt(i))) {
                return i;
            }
        }

        return lineEnd;
    }

    private static boolean isWideChar(int ch) {
        // Three half-open code ranges, so for example code 11904 counts as wide and code 44032
        // does not.
        return ch >= 11904 && ch < 44032
                || ch >= 63744 && ch < 64256
                || ch >= 65280 && ch < 65504;
    }

    public static String getProperty(String key) {
        // Returns null for a missing property and trims surrounding whitespace from any value.
        String val = midlet.getAppProperty(key);
        return val != null ? val.trim() : null;
    }

    public static int getIntProperty(String key) {
        // A missing or non-numeric value gives 0. The value is not trimmed, so " 5" also gives 0
        // because parseInt rejects spaces.
        String val = midlet.getAppProperty(key);
        try {
            if (val == null) return 0;
            return Integer.parseInt(val);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int nextRandom(int range) {
        // The remainder keeps the sign of nextInt(), so range 10 yields -9 to 9. nextRandomAbs
        // folds this to 0 to 9.
        return random.nextInt() % range;
    }

    public static int nextRandomAbs(int range) {
        return Math.abs(random.nextInt() % range);
    }

    public static synchronized boolean consumeKey(int key) {
        // A match clears every pending press, not only this key. A later consumeKey in the same
        // frame therefore returns false, which is why "consumeKey(16) || consumeKey(64)" checks
        // the keys in turn. Methods synchronize on the class, like the key handlers.
        if ((keysPressed & key) != 0) {
            keysPressed = 0;
            return true;
        }
        return false;
    }

    public static synchronized boolean consumeAnyKey() {
        if (keysPressed != 0) {
            keysPressed = 0;
            return true;
        }
        return false;
    }

    public static synchronized void clearInput() {
        keysPressed = 0;
        keysHeld = 0;
    }

    /**
     * Runs on the event thread. The mask from getKeyMask is added to both the held and the pressed
     * bits.
     */
    public final void keyPressed(int keyCode) {
        synchronized (GameScreen.class) {
            try {
                int mask = getKeyMask(keyCode);
                keysHeld |= mask;
                keysPressed |= mask;
            } catch (Exception e) {
            }
        }
    }

    public final void keyReleased(int keyCode) {
        synchronized (GameScreen.class) {
            try {
                int mask = getKeyMask(keyCode);
                // Clears only the held bit. The pressed bit stays until consumed, so a tap shorter
                // than a frame is not lost.
                keysHeld &= ~mask;
            } catch (Exception e) {
            }
        }
    }

    public final void keyRepeated(int keyCode) {
        // Repeat events add no bits, so a key held down counts as one press.
        synchronized (this) {
        }
    }

    /**
     * Stops the loop flag, then stops sound and destroys the MIDlet directly from the calling
     * thread.
     */
    public static void exitGame() {
        running = false;
        GameCanvas.soundCommand(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        // Draws four black copies offset by one pixel and then a white copy on top, always with
        // anchor 20 (TOP | LEFT).
        g.setColor(0);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(16777215);
        g.drawString(text, x, y, 20);
    }

    public static void drawFontText(Graphics g, int fontType, String text, int unused, int fillColor, int x, int y, int anchor) {
        g.setColor(7734);
        // Font id comes from the even slot fontType * 2 of GameCanvas.config. The font and fill
        // color stay set on g afterwards.
        int fontId = GameCanvas.config[fontType << 1];
        g.setFont(GameCanvas.fonts[fontId]);

        // Outline in fixed color 7734, with the text horizontally centered at x and its top at y.
        g.drawString(text, x, y - 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString(text, x - 1, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString(text, x + 1, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString(text, x, y + 1, Graphics.HCENTER | Graphics.TOP);

        g.setColor(fillColor);
        g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    // Advances through the key sequence in comboMasks; true once the whole sequence was entered
    public static boolean checkCombo() {
        // A press of the expected mask advances the sequence, and any other press restarts it.
        // Because keysPressed is not cleared here, a press must be consumed elsewhere between
        // calls or it can count for more than one step.
        if ((keysPressed & comboMasks[comboIndex]) != 0) {
            comboIndex++;
        } else if (keysPressed != 0) {
            comboIndex = 0;
        }

        // After the eighth matching press, the index resets so the sequence can be entered again.
        if (comboIndex >= comboMasks.length) {
            comboIndex = 0;
            return true;
        }
        return false;
    }
}
