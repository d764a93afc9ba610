/*
 * Boots with upsell.jad, which adds a More games row (menu state 6) and moves Exit to row 6. That
 * screen's text lines must include the configured address, and RIGHT_SOFT, DOWN and FIRE then
 * reach Exit's Yes/No question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// ms-upSell=1 with ms-upSellUrl: a More games row before Exit
public class UpsellTest {
    @Test
    public void moreGamesShowsTheAddress() {
        Phone.bootToMainMenu("src/test/resources/upsell.jad");
        Phone.press(Phone.UP);
        assertEquals("Exit is the seventh row", 6, MenuController.selectedIndex);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals("More games", 6, MenuController.menuState);
        String text = Arrays.asList((String[]) Phone.field(MenuController.class, "textLines")).toString();
        assertTrue(text, text.contains("localhost/games"));
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals("Exit asks", 1, Phone.intField(MenuController.class, "bannerFlags"));
    }
}
