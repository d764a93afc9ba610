/*
 * Boots with the demo1 descriptor and runs the demo's one race, on track index 2. It checks that
 * the results leave track 3 locked and lead to the demo's end screen, where the left soft key
 * exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// ms-demoMode 1: one race on the first track, then the end of the demo
public class DemoTest {
    @Test
    public void theDemoRacesTheFirstTrackOnceThenEnds() {
        Phone.bootToMainMenu("src/test/resources/demo1.jad");
        assertTrue(DemoScreen.isDemo());
        assertEquals("the demo's extra row", -1, MenuController.selectedIndex);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("the demo screen", 30, GameScreen.state);
        Phone.press(Phone.FIRE);
        Phone.await(() -> GameScreen.state == 100, "the race");
        assertEquals(2, RaceScreen.trackIndex);

        Phone.finishRace();
        Phone.await(() -> MenuController.screen == 300 && GameScreen.state == 10, "results");
        assertTrue("the demo unlocks nothing", MenuController.isLocked(3));
        Phone.press(Phone.FIRE);
        assertEquals("the end of the demo", 30, GameScreen.state);
        // screenState 3 is reached after the race, whereas DemoBuyTest reaches state 4 through the
        // menu.
        assertEquals(3, Phone.intField(DemoScreen.class, "screenState"));
        Phone.press(Phone.LEFT_SOFT);
        assertFalse("exits", GameScreen.running);
    }
}
