/*
 * Follows the game from boot to the main menu, recording each new GameScreen.state and timing the
 * logo. It answers Yes to the sound question and presses LEFT on the title to leave it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsAsksForSoundShowsLogoAndTitleThenTheMainMenu() {
        Phone.boot("program.jad");
        List seen = new ArrayList();
        long logoShown = 0, logoLeft = 0;
        while (GameScreen.state != 10) {
            int state = GameScreen.state;
            // Adds a state only when it differs from the last recorded one, so the list keeps the
            // order of screens without repeats.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(Integer.valueOf(state))) {
                seen.add(Integer.valueOf(state));
                if (state == 8) logoShown = System.currentTimeMillis();
                if (state == 2) logoLeft = System.currentTimeMillis();
            }
            if (state == 6) {
                // UP moves from No to Yes before FIRE answers.
                Phone.press(Phone.UP, Phone.FIRE); // "Yes"
            } else if (state == 2) {
                Phone.press(Phone.LEFT);
            }
            Phone.sleep(10);
        }
        seen.add(Integer.valueOf(10));
        // Removes one -1 and one 0 if present, since whether they are seen depends on timing.
        seen.remove(Integer.valueOf(-1));
        seen.remove(Integer.valueOf(0)); // loading may end before the first look
        assertEquals("[6, 8, 2, 10]", seen.toString());
        assertTrue("sound Yes turns music on", GameScreen.musicEnabled);
        assertTrue("the logo stays about two seconds", logoLeft - logoShown >= 1800);
        assertEquals("soft-key sheet cut in three", 3, GameScreen.softKeys.length);
        assertEquals("Race", GameScreen.texts[14]);
        assertEquals(0, MenuController.screen);
    }
}
