/*
 * Checks the main menu's Continue entry in two cases. With an unfinished game saved, it puts back
 * the same thirteen piles and does not count another play. With the saved game marked won, it
 * deals a new game instead, charging 52 credits and counting a second play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ContinueTest {

    static final String CONTINUE = "\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C";

    @Test
    public void resumesTheSavedDealAndDealsAfreshAfterAWin() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.Position dealt = Phone.Position.saved();
        Phone.toMainMenu();
        Phone.choose(CONTINUE);
        Phone.waitFor("board", () -> Phone.view() == SolitaireScreen.current);
        Phone.Position resumed = Phone.Position.saved();
        for (int i = 0; i < 13; i++) assertArrayEquals(dealt.piles[i], resumed.piles[i]);
        assertEquals(1, resumed.plays[0]);

        // A won game: Continue deals a new one, charged and counted.
        dealt.won = true;
        Phone.toMainMenu();
        // The won position is loaded while the main menu shows, so Continue finds gameWon set and
        // deals rather than resuming.
        dealt.load();
        Phone.choose(CONTINUE);
        Phone.waitFor("new deal", () -> !SolitaireScreen.gameWon && App.screenState == 1);
        Phone.Position fresh = Phone.Position.saved();
        assertEquals(2, fresh.plays[0]);
        assertEquals(dealt.score - 52, fresh.score);
        assertFalse(java.util.Arrays.equals(dealt.piles[7], fresh.piles[7]));
    }
}
