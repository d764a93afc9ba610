/*
 * Boots with the demo2 descriptor and follows the demo from its info text, through a race and the
 * menu opened during it, to its closing screens. It checks MenuController and DemoScreen states
 * along the way and ends when the demo screen's right soft key exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// ms-demoMode 2: the demo's info row, its race, and the Buy/Back list at its end
public class DemoBuyTest {
    @Test
    public void theDemoShowsItsInfoRacesAndEndsOnTheBuyList() {
        Phone.bootToMainMenu("src/test/resources/demo2.jad");
        Phone.press(Phone.FIRE);
        assertEquals("the info text", 12, MenuController.menuState);
        String info = Arrays.asList((String[]) Phone.field(MenuController.class, "textLines")).toString();
        assertTrue(info, info.contains("demo"));
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.await(() -> GameScreen.state == 100, "the race");

        Phone.press(Phone.FIRE);
        Phone.await(() -> RaceScreen.instance.state == 0, "racing");
        Phone.press(Phone.RIGHT_SOFT);
        // In the menu opened by the right soft key, four DOWNs and FIRE pick a row, then UP and
        // FIRE answer the question it asks. The test expects this to reach DemoScreen's state 4.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals("main menu leads to the end of the demo", 30, GameScreen.state);
        assertEquals(4, Phone.intField(DemoScreen.class, "screenState"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("Back: the list", 1, Phone.intField(DemoScreen.class, "screenState"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("its second row: the demo screen", 2, Phone.intField(DemoScreen.class, "screenState"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse("exits", GameScreen.running);
    }
}
