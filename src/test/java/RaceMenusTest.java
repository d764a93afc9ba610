/*
 * Walks through the menus around a race in one game booted once. The tests must run in name order,
 * because each one starts from the menus and unlocked tracks the previous one left.
 * GameScreen.random is seeded so that quick-race picks and opponent behaviour repeat from run to
 * run. Races are won by pausing the game thread and driving in the test thread through
 * Phone.finishRace. After a win, screen 300 (results) appears, or screen 400 (congratulations)
 * after the last track. Screen 200 is the pause menu and GameScreen.state 100 is the race itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Quick race, the pause menu, the results menu and the congratulations, in one running game
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceMenusTest {
    @BeforeClass
    public static void start() {
        Phone.bootToMainMenu("program.jad");
        GameScreen.random = new Random(3);
    }

    static void awaitRace() {
        Phone.await(() -> GameScreen.state == 100, "the race");
    }

    /**
     * Asserts first place because the later tests rely on a won championship race having opened
     * the next track.
     */
    static void awaitResults() {
        Phone.finishRace();
        assertEquals(1, RaceScreen.finishPosition);
        Phone.await(() -> GameScreen.state == 10 && MenuController.screen == 300, "results");
    }

    static void pause() {
        // Waits for the race's own state 0, so the RIGHT_SOFT press reaches a running race.
        Phone.await(() -> RaceScreen.instance.state == 0, "racing");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> MenuController.screen == 200 && GameScreen.state == 10, "pause menu");
    }

    @Test
    public void a_quickRaceRacesAnUnlockedTrackAndContinuesToTheMainMenu() {
        // Row 1 of the main menu is the quick race: game mode 1 and race type 5, on a track picked
        // from the unlocked ones. Only track 2 is unlocked at this point.
        Phone.press(Phone.DOWN, Phone.FIRE);
        awaitRace();
        assertEquals(1, RaceScreen.gameMode);
        assertEquals(5, RaceScreen.raceType);
        assertEquals("the only unlocked track", 2, RaceScreen.trackIndex);
        awaitResults();
        assertTrue("a quick race unlocks nothing", MenuController.isLocked(3));
        // FIRE on a quick race's results returns to the main menu rather than the track list.
        Phone.press(Phone.FIRE);
        assertEquals(0, MenuController.screen);
        assertEquals(0, MenuController.menuState);
    }

    @Test
    public void b_pauseMenuContinuesRestartsTogglesMusicShowsHelpAndLeaves() {
        // UP returns to Race, FIRE opens the track list, and FIRE starts a championship race on
        // its first entry.
        Phone.press(Phone.UP, Phone.FIRE, Phone.FIRE);
        awaitRace();
        Phone.press(Phone.FIRE); // skip the intro
        pause();
        // The race time is read while paused; after Continue it must not have gone backwards.
        int time = RaceScreen.instance.player.raceTime;
        Phone.press(Phone.FIRE);
        assertEquals("Continue", 100, GameScreen.state);
        assertTrue(RaceScreen.instance.player.raceTime >= time);

        pause();
        boolean music = GameScreen.musicEnabled;
        // Two DOWNs from the first pause row reach the music row, where RIGHT toggles the setting.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        assertEquals(!music, GameScreen.musicEnabled);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.RIGHT);
        // The next row opens help; optionFlags 2 marks help opened from the pause menu, and RIGHT
        // has already turned to page 2.
        assertEquals("help pages", 2, Phone.intField(MenuController.class, "optionFlags"));
        assertEquals(2, Phone.intField(MenuController.class, "currentPage"));
        // Leaving help returns to the pause list with the cursor on the entry whose item id is 18,
        // Help.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back on Help", 18, GameCanvas.pauseItems[MenuController.cursorIndex]);

        // The first FIRE on Restart asks, and the second answers No, so the game stays paused.
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        assertEquals("No stays paused", 200, MenuController.screen);
        assertEquals(10, GameScreen.state);
        // UP then FIRE in the question picks Yes, and the race restarts at its intro state 1.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(100, GameScreen.state);
        assertEquals("restarted", 1, RaceScreen.instance.state);

        // FIRE skips the restarted race's intro before pausing again.
        Phone.press(Phone.FIRE);
        pause();
        // Leaving from the pause menu with Yes lands on the main menu.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(0, MenuController.screen);
        assertEquals(0, MenuController.menuState);
        assertEquals(10, GameScreen.state);
    }

    @Test
    public void c_hidingTheCanvasInTheCountdownPauses() {
        // Hiding the canvas while the new race is still counting down must open the pause menu by
        // itself.
        Phone.press(Phone.FIRE, Phone.FIRE);
        awaitRace();
        GameScreen.instance.hideNotify();
        Phone.await(() -> MenuController.screen == 200 && GameScreen.state == 10, "pause menu");
        GameScreen.instance.showNotify();
        // Once the canvas is shown again, FIRE on Continue resumes the race.
        Phone.press(Phone.FIRE);
        assertEquals(100, GameScreen.state);
    }

    @Test
    public void d_resultsContinueToTheNextTrackRestartAndLeave() {
        // Wins the race started by the previous test, which opens the next track on the list.
        awaitResults();
        // FIRE on a championship race's results opens the track list with the cursor moved to the
        // newly opened track.
        Phone.press(Phone.FIRE);
        assertEquals("the track list", 1, MenuController.menuState);
        assertEquals("moved on to the unlocked track", 1, MenuController.selectedIndex);

        Phone.press(Phone.FIRE);
        awaitRace();
        // Entry 1 on the list is track id 3.
        assertEquals(3, RaceScreen.trackIndex);
        awaitResults();
        // One DOWN reaches Restart; FIRE asks, then UP and FIRE answer Yes.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals("Restart", 100, GameScreen.state);
        assertEquals(1, RaceScreen.instance.state);
        // The restarted race is won again to get back to the results.
        awaitResults();
        // Two DOWNs reach the leave row; FIRE asks, and FIRE again answers No.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals("No stays", 300, MenuController.screen);
        // FIRE asks again, UP picks Yes, and FIRE leaves for the main menu.
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(0, MenuController.screen);
        assertEquals(0, MenuController.menuState);
    }

    @Test
    public void e_winningTheLastTrackShowsTheCongratulations() {
        // Opens every track so the cursor can move along the whole list.
        for (int i = 0; i < GameCanvas.trackIds.length; i++) {
            MenuController.unlock(GameCanvas.trackIds[i], false);
        }
        // Moves the cursor up from whatever row the earlier tests left it on until it reaches Race
        // at row 0.
        while (MenuController.selectedIndex != 0) {
            Phone.press(Phone.UP);
        }
        // FIRE opens the list, three RIGHTs reach the entry for track id 9, and FIRE starts it.
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        awaitRace();
        assertEquals(9, RaceScreen.trackIndex);
        // Winning this track shows the congratulations, screen 400, instead of the results.
        Phone.finishRace();
        Phone.await(() -> MenuController.screen == 400, "congratulations");
        // LEFT closes the congratulations to the track list.
        Phone.press(Phone.LEFT);
        assertEquals(0, MenuController.screen);
        assertEquals("the track list", 1, MenuController.menuState);
        assertFalse(MenuController.isLocked(9));
    }
}
