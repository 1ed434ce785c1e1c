/*
 * Checks that key 35, the pound key, stops the MIDlet at once: the canvas flags shutdown and every
 * sound player is closed. A later key press is dropped without moving the cursor, and paint no
 * longer starts a frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class EmergencyStopTest {

    @Test
    public void poundStopsDrawingKeysAndSoundAtOnce() throws Exception {
        Phone.start();
        Phone.newGame();
        Player[] players = (Player[]) Phone.get(App.class, "players");
        Phone.press(35);
        assertTrue(MainCanvas.shuttingDown);
        for (Player p : players) assertEquals(Player.CLOSED, p.getState());

        int cursor = (Integer) Phone.get(SolitaireScreen.class, "currentPile");
        Phone.press(Phone.RIGHT);
        assertFalse((Boolean) Phone.get(MainCanvas.instance, "keyPending"));
        // The sleep gives any queued key handling time to move the cursor before the cursor is
        // compared.
        Thread.sleep(300);
        assertEquals(cursor, Phone.get(SolitaireScreen.class, "currentPile"));
        // paint returns at once: no frame starts.
        assertEquals(3, MainCanvas.paintState);
    }
}
