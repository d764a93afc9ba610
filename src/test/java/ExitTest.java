/*
 * Runs its two tests in name order because the second depends on the record the first saves. The
 * first answers No and then Yes to the exit question and reads the saved record back. The second
 * boots again on the same file store and checks that every track reads as unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Exit from the main menu, and the progress it saves in record store "dirt" for the next start
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        // Pointing user.home at a new temporary directory gives the file-backed record store an
        // empty place, which is why the record count starts at zero.
        System.setProperty("user.home", home.getPath());
        Phone.bootToMainMenu("program.jad", "--rms", "file");
    }

    @Test
    public void a_exitAsksYesOrNoAndYesSavesProgress() throws Exception {
        // Moves around the menu without choosing anything; the DOWNs and FIRE on the next line
        // then reach the Exit row.
        Phone.press(Phone.UP, Phone.DOWN, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("Exit row", 5, MenuController.selectedIndex);
        assertEquals("Yes/No asked", 1, Phone.intField(MenuController.class, "bannerFlags"));
        Phone.press(Phone.FIRE);
        assertEquals("No stays in the menu", 0, Phone.intField(MenuController.class, "bannerFlags"));
        assertEquals(0, RecordStore.openRecordStore("dirt", true).getNumRecords());

        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        RecordStore store = RecordStore.openRecordStore("dirt", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Skips the int and boolean stored ahead of the track flags, since only the flags are
        // checked.
        in.readInt();
        in.readBoolean();
        for (int i = 0; i < GameCanvas.trackLocked.length; i++) {
            assertFalse("track flag " + i + " saved unlocked", in.readBoolean());
        }
        store.closeRecordStore();
    }

    @Test
    public void b_nextStartReadsTheSavedProgress() {
        GameScreen.running = false;
        Phone.sleep(500);
        // Locking every track in memory first means that only the new boot's read of the store can
        // unlock them again.
        Arrays.fill(GameCanvas.trackLocked, true);
        Phone.boot("program.jad", "--rms", "file");
        Phone.await(() -> GameScreen.state == 6, "sound question");
        for (int i = 0; i < GameCanvas.trackIds.length; i++) {
            assertFalse(MenuController.isLocked(GameCanvas.trackIds[i]));
        }
    }
}
