/*
 * Drives the main menu of one game, booted once for the whole class, by pressing keys through
 * Phone and reading MenuController and GameScreen statics. The tests share that running game and
 * JUnit sets no order among them. So the @After method backs out to menu state 0, returns the
 * cursor to row 0 and calls GameScreen.resetRecord() after each one. Rows are counted downward
 * from Race at 0. Row 2 is Options, row 3 Help, row 4 About and row 5 the last row, Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The main menu and the screens it opens, in one running game
public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.bootToMainMenu("program.jad");
    }

    @After
    public void backToFirstRow() {
        // Each RIGHT_SOFT backs out one screen; the bound of five presses keeps teardown from
        // looping forever if a screen never returns to state 0.
        for (int i = 0; i < 5 && MenuController.menuState != 0; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        // The menu wraps after row 5, so DOWN from any row reaches row 0 within seven presses.
        for (int i = 0; i < 7 && MenuController.selectedIndex != 0; i++) {
            Phone.press(Phone.DOWN);
        }
        // Runs after every test because the tests share one game and several of them change track
        // locks.
        GameScreen.resetRecord();
    }

    @Test
    public void mainMenuMovesUpAndDownAndWraps() {
        assertEquals(0, MenuController.selectedIndex);
        // Six rows: UP from row 0 wraps to the last row, 5.
        Phone.press(Phone.UP);
        assertEquals("up from Race wraps to Exit", 5, MenuController.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, MenuController.selectedIndex);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, MenuController.selectedIndex);
        // FIRE on row 2 opens menu state 3, the options screen.
        Phone.press(Phone.FIRE);
        assertEquals("the third row is Options", 3, MenuController.menuState);
    }

    @Test
    public void trackListOffersOnlyUnlockedTracks() {
        Phone.press(Phone.FIRE);
        assertEquals(1, MenuController.menuState);
        // Counts pixels in the dark colour used for locked entries while three tracks on the list
        // are locked.
        int darkWithThreeLocked = Phone.count(Phone.frame(), 0x4a4a4a);
        Phone.press(Phone.RIGHT);
        // RIGHT refuses to move onto a locked track, so the cursor stays on 0.
        assertEquals("the second track is locked", 0, MenuController.selectedIndex);

        // After unlocking track id 3, each locked entry must still draw the same number u of dark
        // pixels: 3u * 2 equals 2u * 3. For example, 300 * 2 = 200 * 3 = 600.
        MenuController.unlock(3, false);
        int darkWithTwoLocked = Phone.count(Phone.frame(), 0x4a4a4a);
        assertTrue(darkWithTwoLocked > 0);
        assertEquals("locked tracks are drawn dark", darkWithThreeLocked * 2, darkWithTwoLocked * 3);
        // The first RIGHT reaches the newly opened entry at index 1; the second is refused by the
        // locked third entry.
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("stops before the locked third track", 1, MenuController.selectedIndex);
        // The name is reached through three tables: list index to track id, track id to name slot,
        // and name slot to text index.
        assertEquals("Red Mesa", GameScreen.texts[GameCanvas.trackNames[GameCanvas.trackNameIndex[GameCanvas.trackIds[1]]]]);
        Phone.press(Phone.LEFT);
        assertEquals(0, MenuController.selectedIndex);

        // Backing out of the track list puts the cursor on the row that opened it.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, MenuController.menuState);
        assertEquals("back on the Race row", 0, MenuController.selectedIndex);
    }

    @Test
    public void optionsToggleMusicAndResetProgressAfterYes() {
        // Music starts off because bootToMainMenu answered the sound question with No.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(3, MenuController.menuState);
        assertFalse(GameScreen.musicEnabled);
        // On the first options row, RIGHT, LEFT and FIRE each flip the music setting.
        Phone.press(Phone.RIGHT);
        assertTrue(GameScreen.musicEnabled);
        Phone.press(Phone.LEFT);
        assertFalse(GameScreen.musicEnabled);
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.musicEnabled);

        // Opens track 3 so that the reset has progress to lose.
        MenuController.unlock(3, false);
        // The next row asks before resetting; bannerFlags 1 marks the Yes/No question, and FIRE
        // with the cursor left alone answers No.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("Yes/No asked", 1, Phone.intField(MenuController.class, "bannerFlags"));
        Phone.press(Phone.FIRE);
        assertFalse("No keeps progress", MenuController.isLocked(3));

        // UP in the question picks Yes, and FIRE confirms the reset.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertFalse(MenuController.isLocked(2));
        assertTrue("Yes relocks all but the first track", MenuController.isLocked(3));
        // After the reset a message slides in showing text index 27; the 300 ms sleep gives the
        // animation time to start.
        Phone.sleep(300);
        assertEquals("the message slides in", 1, Phone.intField(MenuController.class, "animActive"));
        assertEquals(27, ((int[]) Phone.field(MenuController.class, "animText"))[0]);
    }

    @Test
    public void helpTurnsPagesWithLeftAndRight() {
        // Row 3 opens Help, menu state 4, with pages counted from 1.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(4, MenuController.menuState);
        int pages = Phone.intField(MenuController.class, "maxPage");
        assertTrue(pages > 1);
        int[] first = Phone.frame();
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.intField(MenuController.class, "currentPage"));
        assertFalse("page two shows other lines", Arrays.equals(first, Phone.frame()));
        // LEFT stops at page 1 instead of wrapping, so the frame matches the first one exactly.
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(1, Phone.intField(MenuController.class, "currentPage"));
        assertTrue(Arrays.equals(first, Phone.frame()));
        // Pressing RIGHT pages + 1 times overshoots the last page, which shows that RIGHT stops
        // there.
        for (int i = 0; i <= pages; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("stops at the last page", pages, Phone.intField(MenuController.class, "currentPage"));
    }

    @Test
    public void aboutScrollsItsTextWithTheVersion() {
        // Row 4 opens About.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(5, MenuController.menuState);
        String text = Arrays.asList(MenuController.scrollLines).toString();
        assertTrue(text, text.contains("Version 1.0.0"));
        // The scroll limit is the text's height: the number of lines times the per-line step in
        // Painter.metrics[2]. For example, 12 lines at 15 pixels give 180.
        assertEquals(MenuController.scrollLines.length * Painter.metrics[2], MenuController.scrollLimit);
        int[] before = Phone.frame();
        // The text scrolls on its own, so after 300 ms with no key pressed the frame differs.
        Phone.sleep(300);
        assertFalse("the text moves", Arrays.equals(before, Phone.frame()));
    }

    @Test
    public void upDownUpDownLeftLeftRightRightUnlocksEveryTrack() {
        // Track id 9 starts locked; the key sequence below, entered on the main menu, must open it
        // and every other id in trackIds.
        assertTrue(MenuController.isLocked(9));
        Phone.press(Phone.UP, Phone.DOWN, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT);
        for (int i = 0; i < GameCanvas.trackIds.length; i++) {
            assertFalse(MenuController.isLocked(GameCanvas.trackIds[i]));
        }
    }
}
