/*
 * Drives a small state machine of full-screen demo panels: a choice menu (state 1), a panel that
 * starts a race on confirm (state 2), and a text page (states 3 and 4, where 4 lets the user go
 * back instead of exiting). init reads the demo mode and URL from application properties and loads
 * the optional image. enter switches to the text page. update consumes key bits each frame to move
 * between states or leave the game, and paint lays out the current state from the same static
 * fields. All panels share one vertical layout: title bar, header band, optional image, colored
 * body and a 4-pixel rule, centered when it fits.
 */
import javax.microedition.lcdui.Graphics;

public final class DemoScreen
{
    /**
     * Current panel: 1 menu, 2 race launcher, 3 text page that exits, 4 text page that returns;
     * update and paint both branch on it and ignore other values.
     */
    private static int screenState;
    /**
     * Read from the properties only while still null, so repeated init calls keep the first value
     * found.
     */
    private static String demoUrl;
    private static Sprite demoImage;
    /**
     * 0 disables the demo panels, 1 gives a two-row menu, 2 a three-row menu with an exit row;
     * forced to 0 when no URL property exists.
     */
    private static int demoMode;
    /**
     * Text ids of the menu rows, drawn in order; left null when demoMode is 0.
     */
    private static int rowTexts[];
    /**
     * Index into rowTexts of the highlighted row, kept in range by modulo stepping in update.
     */
    private static int selectedItem;
    /**
     * Vertical offset of the scrolling text from the top of its area; starts at the screen height
     * so the text begins below the body, and paint clamps it.
     */
    private static int scrollY = GameCanvas.screenHeight;
    /**
     * Cached word wrap of text 73 at full screen width, built by enter or lazily by paint.
     */
    private static String textLines[];

    /**
     * screenState is 1 while loading and always ends at 2, so the panel first shown after init is
     * the race launcher; the parameter is not read.
     */
    public static void init(int reserved)
    {
        screenState = 1;
        demoMode = GameScreen.getIntProperty("ms-demoMode");
        if(demoUrl == null)
            demoUrl = GameScreen.getProperty("ms-demoUrl");
        // Without a URL no demo panels apply, whatever the mode property says.
        if(demoUrl == null)
            demoMode = 0;
        if(demoMode == 2)
        {
            // Char literals used as text ids for Painter.drawText, one per menu row.
            rowTexts = (new int[] {
                'A', 'B', 'E'
            });
        } else
        if(demoMode == 1)
            rowTexts = (new int[] {
                'B', 'E'
            });
        if(demoMode != 0)
            try
            {
                // A missing or unreadable image leaves demoImage null, and paint then uses the
                // image-free layout.
                demoImage = new Sprite(ResourceLoader.readFile("demo.png"));
            }
            catch(Exception exception) { }
        screenState = 2;
    }

    /**
     * Shows the text page and sets GameScreen.state to 30; canReturn selects state 4, whose keys
     * go back instead of exiting. Resetting scrollY restarts the scroll, and wrapping here spares
     * paint the work.
     */
    public static void enter(boolean canReturn)
    {
        GameScreen.state = 30;
        screenState = canReturn ? 4 : 3;
        scrollY = GameCanvas.screenHeight;
        textLines = GameScreen.wrapText(GameScreen.texts[73], GameCanvas.screenWidth, 1);
    }

    public static boolean isDemo()
    {
        return demoMode != 0;
    }

    /**
     * Runs once per frame; each branch acts on at most one key and returns, so one call never
     * makes two transitions. Key bits follow GameCanvas.getKeyMask: 16 fire or pound, 64 and 128
     * the soft keys (trading sides when softKeysSwapped), 1 and 2 up and down.
     */
    public static void update()
    {
        if(screenState == 1)
        {
            if(GameScreen.consumeKey(16) || GameScreen.consumeKey(64))
            {
                // In mode 2 the rows are exit, race launcher and text page; in other modes the
                // first row opens the launcher and any other row the text page.
                if(demoMode == 2)
                {
                    if(selectedItem == 0)
                    {
                        GameScreen.exitGame();
                        return;
                    }
                    if(selectedItem == 1)
                    {
                        screenState = 2;
                        return;
                    }
                    screenState = 3;
                    // Restarts the text scroll from below the body.
                    scrollY = GameCanvas.screenHeight;
                    return;
                }
                if(selectedItem == 0)
                {
                    screenState = 2;
                    return;
                } else
                {
                    screenState = 3;
                    scrollY = GameCanvas.screenHeight;
                    return;
                }
            }
            if(GameScreen.consumeKey(1))
            {
                // Adding length minus one and taking the remainder steps back with wrap-around:
                // with three rows, 0 becomes 2 and 2 becomes 1.
                selectedItem = (selectedItem += rowTexts.length - 1) % rowTexts.length;
                return;
            }
            if(GameScreen.consumeKey(2))
            {
                // Steps forward and wraps: with three rows, 2 becomes 0.
                selectedItem = ++selectedItem % rowTexts.length;
                return;
            }
        } else
        if(screenState == 2)
        {
            if(GameScreen.consumeKey(16) || GameScreen.consumeKey(64))
            {
                // Sets up a race on the track chosen in the menu: MenuController.selectedIndex
                // picks from trackIds and that track picks its stage, e.g. index 0 gives track 2
                // and stageIndex trackStages[2] = 2.
                RaceScreen.gameMode = 0;
                RaceScreen.raceType = 3;
                RaceScreen.trackIndex = GameCanvas.trackIds[MenuController.selectedIndex];
                RaceScreen.coinCount = 0;
                RaceScreen.stageIndex = GameCanvas.trackStages[RaceScreen.trackIndex];
                RaceScreen.unlockCount = 0;
                // Remembers the chosen index before the race takes over the screen.
                MenuController.lastSelected = MenuController.selectedIndex;
                GameScreen.waitFrame();
                GameScreen.instance.startRace();
                return;
            }
            // The other soft key leaves the game from the launcher.
            if(GameScreen.consumeKey(128))
            {
                GameScreen.exitGame();
                return;
            }
        } else
        if(screenState == 3 || screenState == 4)
        {
            // In mode 2 key 64 always exits, while 128 goes back to the menu from state 4 and
            // exits from state 3.
            if(demoMode == 2)
            {
                if(GameScreen.consumeKey(64))
                    GameScreen.exitGame();
                else
                if(GameScreen.consumeKey(128))
                    if(screenState == 4)
                        screenState = 1;
                    else
                        GameScreen.exitGame();
                return;
            }
            // Outside mode 2 only key 64 acts: from state 4 it resets the menu controller,
            // restarts GameScreen and unloads the race, then shows the launcher; from state 3 it
            // exits. Key 128 is ignored here.
            if(GameScreen.consumeKey(64))
            {
                if(screenState == 4)
                {
                    MenuController.resetBanner();
                    MenuController.setScreen(0);
                    RaceScreen.gameMode = 0;
                    MenuController.clearPendingStack();
                    MenuController.clearBackStack();
                    MenuController.menuState = 0;
                    MenuController.selectedIndex = 0;
                    MenuController.setMenuState(0, false);
                    MenuController.cursorIndex = 0;
                    GameScreen.restart();
                    RaceScreen.instance.unload();
                    screenState = 2;
                    return;
                }
                GameScreen.exitGame();
            }
        }
    }

    /**
     * Computes the total content height before drawing so the panel can be centered vertically;
     * every panel ends by drawing the title bar at titleY.
     */
    public static void paint(Graphics g)
    {
        GameScreen.fillBackground(g, 0x4e8e);
        int titleY = 0;
        if(screenState == 1)
        {
            // Preferred spacing inside the body is two text lines; it is cut back when the content
            // would overflow the screen.
            int gap = Painter.metrics[1] << 1;
            int contentHeight;
            // Height budget: 4-pixel rule, title height, 6 pixels of padding, the image plus a
            // quarter of its height for margins (or 2 pixels without it), two lines per row plus
            // one, and the soft-key bar.
            if(demoImage != null)
                contentHeight = 4 + Painter.metrics[0] + 6 + (demoImage.height >> 2) + demoImage.height + Painter.metrics[1] * ((rowTexts.length << 1) + 1) + GameScreen.getSoftKeyHeight();
            else
                contentHeight = 4 + Painter.metrics[0] + 6 + 2 + Painter.metrics[1] * ((rowTexts.length << 1) + 1) + GameScreen.getSoftKeyHeight();
            if(contentHeight + gap > GameCanvas.screenHeight)
                gap = GameCanvas.screenHeight - contentHeight;
            // Shift binds looser than minus, so this halves the free space: with a 208-pixel
            // screen and 160 pixels of content plus gap, top is 24 + 2 = 26.
            int top = (GameCanvas.screenHeight - (contentHeight + gap) >> 1) + 2;
            titleY = top;
            int headerY = top + (Painter.metrics[0] + 2);
            g.setColor(0x90ff);
            g.fillRect(0, headerY - 2, GameCanvas.screenWidth, Painter.metrics[1] + 2);
            // Anchor 17 is Graphics.TOP | HCENTER, so the text is centered on centerX with its top
            // at headerY.
            Painter.drawText(1, g, 64, GameCanvas.centerX, headerY, 17);
            int bodyY;
            if(demoImage != null)
            {
                // The image sits an eighth of its height below the header line and the body starts
                // an eighth of its height after it, which is the quarter budgeted above.
                int imageY = headerY + (Painter.metrics[1] + (demoImage.height >> 3));
                demoImage.draw(g, GameCanvas.centerX, imageY, 17);
                bodyY = imageY + (demoImage.height + (demoImage.height >> 3));
            } else
            {
                bodyY = headerY + Painter.metrics[1];
            }
            // Each row takes two lines of height, and the gap is shared above and below the rows.
            int bodyHeight = (Painter.metrics[1] << 1) * rowTexts.length + gap;
            g.setColor(0xa9daff);
            g.fillRect(0, bodyY, GameCanvas.screenWidth, bodyHeight);
            g.setColor(0x90ff);
            g.fillRect(0, bodyY + bodyHeight, GameCanvas.screenWidth, 4);
            int itemY = bodyY + (gap + Painter.metrics[1] >> 1);
            g.setColor(0x4e8e);
            // The highlight band is two lines tall and starts half a line above the row text, e.g.
            // with 12-pixel lines, itemY 100 and selectedItem 1 it spans 118 to 142.
            g.fillRect(0, itemY + selectedItem * (Painter.metrics[1] << 1) - (Painter.metrics[1] >> 1), GameCanvas.screenWidth, Painter.metrics[1] << 1);
            for(int k = 0; k < rowTexts.length; k++)
                Painter.drawText(1, g, rowTexts[k], GameCanvas.centerX, itemY + k * (Painter.metrics[1] << 1), 17);
            GameScreen.drawSoftKeys(g, 2);
        } else
        if(screenState == 2)
        {
            // The launcher starts from a four-line gap, and the height of text 72 wrapped to
            // screen width enters the budget.
            int gap = Painter.metrics[1] << 2;
            int contentHeight;
            if(demoImage != null)
                contentHeight = 4 + Painter.metrics[0] + 6 + (demoImage.height >> 2) + demoImage.height + Painter.metrics[1] + Painter.textHeight(1, 72, GameCanvas.screenWidth) + GameScreen.getSoftKeyHeight();
            else
                contentHeight = 4 + Painter.metrics[0] + 6 + 2 + Painter.metrics[1] + Painter.textHeight(1, 72, GameCanvas.screenWidth) + GameScreen.getSoftKeyHeight();
            if(contentHeight + gap > GameCanvas.screenHeight)
                gap = GameCanvas.screenHeight - contentHeight;
            int top = (GameCanvas.screenHeight - (contentHeight + gap) >> 1) + 2;
            titleY = top;
            int headerY = top + (Painter.metrics[0] + 2);
            g.setColor(0x90ff);
            g.fillRect(0, headerY - 2, GameCanvas.screenWidth, Painter.metrics[1] + 2);
            Painter.drawText(1, g, 64, GameCanvas.centerX, headerY, 17);
            int bodyY;
            if(demoImage != null)
            {
                int imageY = headerY + (Painter.metrics[1] + (demoImage.height >> 3));
                demoImage.draw(g, GameCanvas.centerX, imageY, 17);
                bodyY = imageY + (demoImage.height + (demoImage.height >> 3));
            } else
            {
                bodyY = headerY + Painter.metrics[1];
            }
            int bodyHeight = gap + Painter.textHeight(1, 72, GameCanvas.screenWidth);
            g.setColor(0xa9daff);
            g.fillRect(0, bodyY, GameCanvas.screenWidth, bodyHeight);
            g.setColor(0x90ff);
            g.fillRect(0, bodyY + bodyHeight, GameCanvas.screenWidth, 4);
            // Body text starts two lines below the top of the body.
            Painter.drawText(1, g, 72, GameCanvas.centerX, bodyY + (Painter.metrics[1] << 1), GameCanvas.screenWidth, 17);
            GameScreen.drawSoftKeys(g, 2);
            // Label 19 goes bottom right, or bottom left when soft keys are swapped, anchored by
            // BOTTOM (0x20) plus RIGHT (8) or LEFT (4).
            Painter.drawText(1, g, 19, !GameScreen.softKeysSwapped ? GameCanvas.screenWidth - 1 : 1, GameCanvas.screenHeight, 0x20 | (!GameScreen.softKeysSwapped ? 8 : 4));
        } else
        if(screenState == 3 || screenState == 4)
        {
            int textHeight;
            // Mode 2 shows text 67; other modes show text 73, measured by its wrapped line count
            // and wrapped here if enter was never called.
            if(demoMode == 2)
                textHeight = Painter.textHeight(1, 67, GameCanvas.screenWidth);
            else
            {
                if(textLines == null)
                    textLines = GameScreen.wrapText(GameScreen.texts[73], GameCanvas.screenWidth, 1);
                textHeight = Painter.metrics[1] * textLines.length;
            }
            int gap = Painter.metrics[1] << 1;
            int contentHeight;
            if(demoImage != null)
                contentHeight = 4 + Painter.metrics[0] + 6 + (demoImage.height >> 2) + demoImage.height + (Painter.metrics[1] << 1) + textHeight;
            else
                contentHeight = 4 + Painter.metrics[0] + 6 + 2 + (Painter.metrics[1] << 1) + textHeight;
            if(contentHeight + gap > GameCanvas.screenHeight)
                gap = GameCanvas.screenHeight - contentHeight;
            // text taller than the screen: it scrolls inside the body area
            boolean overflow = false;
            // A negative gap means the content cannot fit even with no spacing.
            if(gap < 0)
            {
                overflow = true;
                gap = 0;
            }
            int top = (GameCanvas.screenHeight - (contentHeight + gap) >> 1) + 2;
            // When overflowing, the layout is pinned near the top rather than centered.
            if(overflow)
                top = 2;
            titleY = top;
            int headerY = top + (Painter.metrics[0] + 2);
            g.setColor(0x90ff);
            g.fillRect(0, headerY - 2, GameCanvas.screenWidth, Painter.metrics[1] + 2);
            Painter.drawText(1, g, 68, GameCanvas.centerX, headerY, 17);
            int bodyY;
            if(demoImage != null)
            {
                int imageY = headerY + (Painter.metrics[1] + (demoImage.height >> 3));
                demoImage.draw(g, GameCanvas.centerX, imageY, 17);
                bodyY = imageY + (demoImage.height + (demoImage.height >> 3));
            } else
            {
                bodyY = headerY + Painter.metrics[1];
            }
            int bodyHeight = gap + textHeight;
            if(overflow)
                bodyHeight = GameCanvas.screenHeight - bodyY - 4 - 2 - Painter.metrics[1];
            g.setColor(0xa9daff);
            g.fillRect(0, bodyY, GameCanvas.screenWidth, bodyHeight);
            g.setColor(0x90ff);
            g.fillRect(0, bodyY + bodyHeight, GameCanvas.screenWidth, 4);
            int textY = bodyY + (gap >> 1);
            // Soft-key label id: 71 on a page that returns, 19 on one that exits.
            int softKeyText = screenState == 4 ? 71 : 19;
            if(demoMode == 2)
            {
                Painter.drawText(1, g, 67, GameCanvas.centerX, textY, GameCanvas.screenWidth, 17);
                // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT; label 70 and the state
                // label trade corners when the soft keys are swapped.
                Painter.drawText(2, g, GameScreen.softKeysSwapped ? softKeyText : 70, 1, GameCanvas.screenHeight, 36);
                Painter.drawText(2, g, GameScreen.softKeysSwapped ? 70 : softKeyText, GameCanvas.screenWidth - 1, GameCanvas.screenHeight, 40);
            } else
            {
                if(!overflow)
                {
                    Painter.drawText(1, g, GameScreen.texts[73], GameCanvas.centerX, textY, GameCanvas.screenWidth, 17);
                } else
                {
                    // Clips to the body so the scrolling text stays out of the header and soft-key
                    // area; the full-screen clip is restored after drawing.
                    g.setClip(0, textY, GameCanvas.screenWidth, bodyHeight);
                    if(textLines == null)
                        textLines = GameScreen.wrapText(GameScreen.texts[73], GameCanvas.screenWidth, 1);
                    // Clamps so a fresh scroll, started at the screen height, begins at the bottom
                    // edge of the body.
                    if(scrollY > bodyHeight)
                        scrollY = bodyHeight;
                    // Moves the text up one pixel per paint and restarts it at the bottom once it
                    // would pass wholly above the top; with 12-pixel lines and 10 lines that
                    // happens when scrollY would drop below -120.
                    scrollY = scrollY - 1 >= -(Painter.metrics[1] * textLines.length) ? scrollY - 1 : bodyHeight;
                    Painter.drawText(2, g, textLines, GameCanvas.centerX, scrollY + textY, 17);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                // Single label bottom left, or bottom right when swapped.
                Painter.drawText(1, g, softKeyText, GameScreen.softKeysSwapped ? GameCanvas.screenWidth - 1 : 1, GameCanvas.screenHeight, 0x20 | (GameScreen.softKeysSwapped ? 8 : 4));
            }
        }
        // The title band is drawn last, over whatever lies beneath, and is one pixel taller than
        // the title on each side.
        g.setColor(0x4e8e);
        g.fillRect(0, titleY - 1, GameCanvas.screenWidth, Painter.metrics[0] + 2);
        Painter.drawText(0, g, 1, GameCanvas.centerX, titleY, 17);
    }
}
