/*
 * Checks a fresh deal's layout, charge and play count. It then checks that starting a new game
 * over one in progress shows a confirming Form first. Once that is answered yes, it deals again
 * with credits, bought pictures and statistics all reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void dealsChargesAndCountsAndAsksBeforeReplacingAGame() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.Position table = Phone.Position.saved();
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1, table.piles[i].length);
            assertEquals(1, table.faceUp[i]);
        }
        assertEquals(24, table.piles[7].length);
        assertEquals(-52, table.score);
        // Only plays[0] is 1: the deal was counted once, at level 0, the level a default position
        // has.
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0}, table.plays);

        // A game with credits, two pictures and some statistics is in progress.
        table.score = 350;
        table.bonusMask = 3;
        table.plays = new int[] {4, 0, 0, 0, 2, 0, 0, 0};
        Phone.play(table);
        Phone.toMainMenu();
        // Continue heads the menu only while a game is saved, as it is here.
        assertEquals("\u041F\u0440\u043E\u0434\u043E\u043B\u0436\u0438\u0442\u044C", ((javax.microedition.lcdui.List) Phone.current()).getString(0));
        Phone.choose("\u041D\u043E\u0432\u0430\u044F \u0438\u0433\u0440\u0430");
        assertTrue(Phone.screen("\u041D\u043E\u0432\u0430\u044F \u0438\u0433\u0440\u0430") instanceof Form);
        Phone.command("\u0414\u0430");
        Phone.waitFor("new board", () -> App.screenState == 1 && Phone.view() == SolitaireScreen.current);

        Phone.Position fresh = Phone.Position.saved();
        // Still -52 rather than 350 - 52: the confirmed new game drops the old credits instead of
        // charging them.
        assertEquals(-52, fresh.score);
        assertEquals(0, fresh.bonusMask);
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0}, fresh.plays);
    }
}
