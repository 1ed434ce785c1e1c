/*
 * Checks the host's pause and resume. With the main menu up and its music started, clearing the
 * display's current screen makes the MIDlet pause, stop that player and write record 1 of store
 * "s". Putting the menu back resumes it with the music playing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseTest {

    static Player music() {
        return ((Player[]) Phone.get(App.class, "players"))[9];
    }

    static byte[] record() {
        try {
            RecordStore store = RecordStore.openRecordStore("s", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            // Returns null while the store or record does not exist yet, which lets the waitFor
            // above poll until the save lands.
            return null;
        }
    }

    /** The host puts the MIDlet in the background (null) or brings its screen back. */
    static void hostShows(Displayable d) throws Exception {
        // Display's private current field is set by reflection, so no setCurrent call is made.
        Field current = Display.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(Display.getDisplay(App.instance), d);
    }

    @Test
    public void hidingPausesStopsTheMusicAndSavesAndShowingResumesIt() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.Position table = Phone.Position.saved();
        Displayable menu = Phone.toMainMenu();
        Phone.waitFor("music", () -> music().getState() == Player.STARTED);

        hostShows(null);
        Phone.waitFor("pause", () -> App.paused && music().getState() != Player.STARTED);
        Phone.waitFor("record", () -> record() != null);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(record()));
        // The settings come first in the record (a flag, a flag, the int 5, a flag), and
        // Position.read then takes the table in SolitaireScreen.save's layout.
        assertTrue(record.readBoolean());
        assertTrue(record.readBoolean());
        assertEquals(5, record.readInt());
        assertTrue(record.readBoolean());
        Phone.Position saved = Phone.Position.read(record);
        for (int i = 0; i < 13; i++) assertArrayEquals(table.piles[i], saved.piles[i]);

        hostShows(menu);
        Phone.waitFor("resume", () -> !App.paused && music().getState() == Player.STARTED);
    }
}
