/*
 * Builds a table where every card is face up: four kings stand on piles 0 to 3, and each
 * foundation holds ace to queen of its suit. Key 55, the 7 key, must then finish the game itself.
 * The test checks the score, the win counted in plays[4], and that play continues under the win
 * banner with the in-game menu still reachable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FinishTest {

    @Test
    public void sevenFinishesAFaceUpTableWithTheWinBonusAndCountsTheWin() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.Position p = new Phone.Position();
        for (int s = 0; s < 4; s++) {
            p.piles[s] = new int[] {Phone.card(12, s)};
            p.piles[9 + s] = new int[12];
            for (int r = 0; r < 12; r++) p.piles[9 + s][r] = Phone.card(r, s);
        }
        p.faceUp = new int[] {1, 1, 1, 1, 0, 0, 0, 1, 0, 1, 1, 1, 1};
        p.plays[0] = 1;
        p.pile = 0;
        Phone.play(p);

        Phone.key(55);
        Phone.waitFor("win", () -> SolitaireScreen.gameWon);
        Phone.Position t = Phone.Position.saved();
        for (int s = 0; s < 4; s++) assertEquals(13, t.piles[9 + s].length);
        // Four cards at 5 credits, then the standard level's bonus of 100.
        assertEquals(120, t.score);
        assertEquals(1, t.plays[4]);

        // The banner swings in from off the screen, clipped as MIDP draws it, and play goes on.
        Phone.waitFor("banner swing", () -> App.instance == null || (Integer) Phone.get(SolitaireScreen.current, "swayPhase") >= 1);
        assertNotNull(App.instance);
        assertSame(SolitaireScreen.current, Phone.view());
        Phone.key(Phone.RIGHT_SOFT);
        InGameMenuTest.menuSettled(true);
    }
}
