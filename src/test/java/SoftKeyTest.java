/*
 * Boots with the skpos.jad properties, where the soft keys change sides. RIGHT_SOFT answers the
 * sound question and selects, LEFT_SOFT goes back, and the select icon colour 0x28c83c is drawn at
 * the bottom right (170, 204), not the left (5, 204).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

// ms-skPos=1: the soft keys and their icons change sides
public class SoftKeyTest {
    @Test
    public void theRightSoftKeySelectsAndTheLeftGoesBack() {
        Phone.boot("src/test/resources/skpos.jad");
        Phone.await(() -> GameScreen.state == 6, "sound question");
        Phone.press(Phone.RIGHT_SOFT);
        assertNotEquals("answered", 6, GameScreen.state);
        Phone.await(() -> GameScreen.state == 2, "title");
        Phone.press(Phone.FIRE);
        Phone.await(() -> GameScreen.state == 10, "main menu");

        int[] frame = Phone.frame();
        int select = 0x28c83c;
        assertEquals("select icon on the right", select, Phone.pixel(frame, 170, 204));
        assertNotEquals(select, Phone.pixel(frame, 5, 204));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the track list", 1, MenuController.menuState);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("back", 0, MenuController.menuState);
    }
}
