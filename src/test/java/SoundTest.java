/*
 * Drives the app through the Phone harness to check sound. The menu plays the player at index 9,
 * and a new game stops it. Key 55 with nothing to finish plays track 2. Key 48 turns music and
 * effects off together, then back on. Music switched off in the options keeps the menu silent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    /**
     * Reads App's currentTrack field by name through Phone.get; this test reads -1 when no track
     * plays.
     */
    static int track() {
        return (Integer) Phone.get(App.class, "currentTrack");
    }

    @Test
    public void menuMusicPlaysEffectsPlayInGameZeroTogglesAllAndOptionsApply() throws Exception {
        Phone.start();
        // All ten tracks of /0 became players.
        Player[] players = (Player[]) Phone.get(App.class, "players");
        for (Player p : players) assertTrue(p != null);
        Phone.waitFor("menu music", () -> players[9].getState() == Player.STARTED);
        assertEquals(9, track());

        Phone.newGame();
        assertTrue(players[9].getState() != Player.STARTED);
        Phone.pause(300); // the deal's effect is under way
        Phone.key(55); // nothing to finish: the refusal effect
        assertEquals(2, track());

        Phone.key(48);
        assertFalse(App.musicOn);
        assertFalse(App.sfxOn);
        Phone.key(55);
        // With effects off, the same key that played track 2 above leaves currentTrack at -1.
        assertEquals(-1, track());
        Phone.key(48);
        assertTrue(App.musicOn && App.sfxOn);

        // Music turned off in the options: the menu stays silent.
        Phone.toMainMenu();
        Phone.choose(OptionsTest.OPTIONS);
        Form form = OptionsTest.options();
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        Phone.command("\u041D\u0430\u0437\u0430\u0434");
        Phone.mainMenu();
        assertEquals(-1, track());
        assertTrue(players[9].getState() != Player.STARTED);
    }
}
