/*
 * Boots with the multilang.jad properties, where the language list (state 7) shows before any
 * texts are loaded. FIRE there loads the chosen language's texts and moves on to the sound
 * question (state 6).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// ms-multiLang=1: the language list from multi.dat comes first
public class LanguageTest {
    @Test
    public void theChosenLanguageLoadsItsTexts() {
        Phone.boot("src/test/resources/multilang.jad");
        Phone.await(() -> GameScreen.state == 7, "language list");
        assertNull(GameScreen.texts);
        Phone.press(Phone.FIRE);
        assertEquals("sound question", 6, GameScreen.state);
        assertEquals("Race", GameScreen.texts[14]);
        String about = Arrays.asList(MenuController.scrollLines).toString();
        assertTrue(about, about.contains("Version 1.0.0"));
    }
}
