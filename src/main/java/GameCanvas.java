/*
 * Provides the full-screen Nokia canvas for the game along with shared static state: fixed screen
 * metrics, lookup tables for tracks, colors and menus, key-code-to-bitmask translation, and sound
 * playback. The canvas paints nothing itself; repaintCanvas drives painting through
 * GameScreen.instance, and hideNotify and showNotify toggle GameScreen.paused. Sound requests
 * arrive through soundCommand, which maps a slot to a resource id via soundSlots and soundIds and
 * plays it with the Nokia Sound API, keeping at most one Sound alive in currentSound.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas
{
    public static final int[] pauseItems = {
        42, 43, 21, 18, 13
    };
    public static final int[] optionItems = {
        21, 62
    };
    /**
     * Defaults match the fixed size from getWidth and getHeight, so code reading them before the
     * constructor runs sees the same 176 by 208.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int centerX;
    public static int centerY;
    public static boolean muted;
    /**
     * Small, medium and large system fonts, indexed by size.
     */
    public static final Font fonts[] = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)
    };
    public static final int counters[] = {
        0, 0, 0, 0, 0, 0
    };
    public static final int slots[] = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    public static int flags[];
    public static final int config[] = {
        2, 0xeebf00, 1, 0, 0, 0x464749, 0, 0xffffff, 0, 0xffffff, 
        1, 0xeebf00, 0, 0x47bcf, 0, 0x47bcf, 2, 0xeebf00
    };
    private static Sound sounds[];
    private static Sound currentSound;
    /**
     * Resource ids in ResourceLoader's format: 65558 is 1 << 16 | 22, entry 22 of pak 1; -1 marks
     * no sound.
     */
    private static int soundIds[] = {
        65558, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        65556, -1, -1, -1, 65557
    };
    /**
     * true marks sounds that loop; those are remembered in GameScreen.loopingSound so they can be
     * resumed.
     */
    private static boolean soundLoops[] = {
        true, false, false, false, false, false, false, false, false, false, 
        false, false, false, false, true
    };
    /**
     * Maps a requested slot to an index into soundIds and soundLoops; only slots 0, 10 and 14 map
     * to sounds, each to itself.
     */
    private static int soundSlots[] = {
        0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        10, -1, -1, -1, 14
    };
    public static final int trackFlags[] = {
        17, 16, 56, 57, 16, 18, 56, 17, 18, 49
    };
    public static final int tileHeights[] = {
        9, 6, 7, 8, 7, 5, 8, 6, 6, 6, 
        7, 8
    };
    public static final int pieceXs[] = {
        204, 190, 195, 184
    };
    public static final int pieceYs[] = {
        22, 19, 24, 20
    };
    public static final int levelData[][] = {
        {
            200, 162, 136, 103, 76, 32
        }, {
            210, 173, 140, 107, 71, 34
        }, {
            170, 146, 110, 72, 30
        }, {
            180, 111, 94, 61, 33
        }, {
            188, 176, 130, 100, 80, 38
        }, {
            184, 131, 94, 59, 24
        }
    };
    public static final int nextTrack[] = {
        -1, -1, 3, 6, -1, -1, 9, 2, 7, 8
    };
    public static boolean trackLocked[] = {
        true, true, false, true, true, true, true, true, true, true
    };
    /**
     * Track indexes offered by the menu, picked with MenuController.selectedIndex when a race
     * starts.
     */
    public static final int trackIds[] = {
        2, 3, 6, 9
    };
    public static final int levelFiles[] = {
        -1, -1, 2, 9, -1, -1, 2, 9, 2, 9
    };
    /**
     * Stage per track index, e.g. track 9 uses stage 5.
     */
    public static final int trackStages[] = {
        0, 1, 2, 3, 1, 4, 4, 5, 2, 5
    };
    public static final int trackNameIndex[] = {
        0, 1, 2, 3, 5, 4, 4, 6, 2, 7
    };
    public static final int trackNames[] = {
        5, 6, 7, 8, 9, 10, 11, 12
    };
    public static final int horizonTops[] = {
        0, 0, 20, 20, 20, 20
    };
    public static final int lightColors[] = {
        0x986b49, 0x616026, 0x362105, 0xffffff, 0x43508, 0xaaaaaa
    };
    public static final int skyColors[] = {
        0xcfbbf2, 0x9c9fa8, 0x533c2c, 0xeeffff, 0x53adef, 0x46659f
    };
    public static final int groundColors[] = {
        0xcfbbf2, 0x9c9fa8, 0x4c3930, 0xeeffff, 0x2fd0ff, 0x2b292c
    };
    public static final int panelMargins[] = {
        0, 3, 3, 3
    };

    /**
     * Copies the fixed size and derives the center, 88 by 104.
     */
    public GameCanvas()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    /**
     * Overrides the device value so all layout uses 176 by 208.
     */
    public int getWidth()
    {
        return 176;
    }

    public int getHeight()
    {
        return 208;
    }

    public static int soundCommand(int command)
    {
        return soundCommand(command, 0);
    }

    /**
     * Dispatches numbered sound commands; unknown commands and those without a result return 0.
     */
    public static int soundCommand(int command, int arg)
    {
        switch(command)
        {
        case 0:
            // Command 0 allocates the Sound table with one entry per soundIds entry; command 5
            // indexes it, so this must run first.
            sounds = new Sound[soundIds.length];
            break;

        case 5:
            // Command 5 stops and clears the table entry for a slot, ignoring slots without a
            // sound and swallowing errors from stop.
            if(arg >= soundSlots.length)
                break;
            int slot = soundSlots[arg];
            try
            {
                if(slot != -1 && slot < soundIds.length && sounds[slot] != null)
                {
                    sounds[slot].stop();
                    sounds[slot] = null;
                }
            }
            catch(Exception exception) { }
            break;

        case 3:
            playSound(arg);
            break;

        case 1:
        case 6:
            stopSound();
            break;

        case 2:
            // Command 2 restarts the remembered looping sound when music is on, returning 0 only
            // if that attempt left nothing playing and 1 otherwise, including when music is off or
            // nothing loops.
            int looping = GameScreen.loopingSound;
            int finished = 1;
            if(GameScreen.musicEnabled && looping != -1)
            {
                playSound(looping);
                if(currentSound == null || currentSound.getState() != Sound.SOUND_PLAYING)
                    finished = 0;
            }
            if(finished != 0)
                return 1;
            return 0;

        case 8:
            // Command 8 reports whether a looping sound is remembered.
            if(GameScreen.loopingSound != -1)
                return 1;
            return 0;

        case 7:
            return 0;
        }
        return 0;
    }

    public void hideNotify()
    {
        // Losing visibility pauses the game and flags a state change; showNotify only unpauses.
        GameScreen.stateChanged = true;
        GameScreen.paused = true;
    }

    public void showNotify()
    {
        GameScreen.paused = false;
    }

    /**
     * Translates a key code into the single bit used by the key checks; explicit keys are tested
     * before game actions, so digit 2 yields 4 even on a device that maps it to UP. Keys matching
     * nothing give 32768.
     */
    public final int getKeyMask(int key)
    {
        if(key == KEY_POUND)
            return 16;
        // -6 and -7 are the soft key codes; swapping soft keys trades their bits 64 and 128.
        if(key == -6)
            if(GameScreen.softKeysSwapped)
                return 128;
            else
                return 64;
        if(key == -7)
            if(GameScreen.softKeysSwapped)
                return 64;
            else
                return 128;
        if(key == KEY_NUM1)
            return 1;
        if(key == KEY_NUM3)
            return 2;
        if(key == KEY_NUM2)
            return 4;
        if(key == KEY_STAR)
            return 8;
        if(key == KEY_NUM4)
            return 256;
        if(key == KEY_NUM6)
            return 512;
        if(key == KEY_NUM5)
            return 1024;
        if(key == KEY_NUM7)
            return 2048;
        if(key == KEY_NUM0)
            return 16384;
        switch(getGameAction(key))
        {
        case UP:
            return 1;

        case LEFT:
            return 4;

        case RIGHT:
            return 8;

        case DOWN:
            return 2;

        case FIRE:
            return 16;
        }
        return 32768;
    }

    public void paint(Graphics g)
    {
    }

    public static void repaintCanvas()
    {
        // serviceRepaints blocks until the pending paint completes, so drawing is done when this
        // returns.
        GameScreen.instance.repaint();
        GameScreen.instance.serviceRepaints();
    }

    public static void drawPixels(Graphics g, short[] pixels, int reserved, int scanLength, int x, int y, int width, int height)
    {
        // Draws 16-bit ARGB 4444 pixels with transparency through Nokia DirectGraphics; the third
        // parameter is not used.
        DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, scanLength, x, y, width, height, 0, 4444);
    }

    private static void playSound(int slot)
    {
        // loopingSound is recorded before the music and pause check, so a looping track requested
        // while muted or paused can be resumed later by command 2.
        if(slot >= soundSlots.length)
            return;
        int soundIndex = soundSlots[slot];
        if(soundIndex != -1 && soundIndex < soundIds.length)
        {
            GameScreen.loopingSound = soundLoops[soundIndex] ? soundIndex : -1;
            if(GameScreen.musicEnabled && !GameScreen.paused)
                try
                {
                    // Only one Sound plays at a time; the previous one is stopped first.
                    stopSound();
                    if(soundIndex != -1 && soundIndex < soundIds.length)
                    {
                        currentSound = new Sound(ResourceLoader.getResourceById(soundIds[soundIndex]), 1);
                        if(currentSound != null)
                        {
                            currentSound.setGain(0x70);
                            // Gain 0x70 lies in the 0 to 255 range; a loop count of 0 repeats
                            // until stopped and 1 plays once.
                            currentSound.play(soundLoops[soundIndex] ? 0 : 1);
                        }
                    }
                }
                catch(Exception exception) { }
        }
    }

    /**
     * Errors from stop are swallowed, and currentSound is cleared only when stop succeeds.
     */
    private static void stopSound()
    {
        try
        {
            if(currentSound != null)
            {
                currentSound.stop();
                currentSound = null;
            }
        }
        catch(Exception exception) { }
    }

    static 
    {
        // Nine flags, all starting at 1.
        flags = (new int[] {
            1, 1, 1, 1, 1, 1, 1, 1, 1
        });
    }
}
