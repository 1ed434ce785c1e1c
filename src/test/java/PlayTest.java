/*
 * Plays a small hand-built table through keys. Key 1 sends the selected card to a foundation and
 * key 3 undoes it. Fire takes a card (screenState 7 while carrying), drops it, and turns a
 * face-down card left behind. Fire on the stock draws. After each step the test waits for
 * screenState 1 before reading back the saved table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {

    static int c(int rank, int suit) {
        return Phone.card(rank, suit);
    }

    static void browsing() {
        Phone.waitFor("browsing", () -> App.screenState == 1);
    }

    static int cursor() {
        return (Integer) Phone.get(SolitaireScreen.class, "currentPile");
    }

    @Test
    public void sendsToAFoundationUndoesCarriesTurnsAndDraws() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.Position p = new Phone.Position();
        // The last element of each pile is its top card: pile 1 has the red six over a nine, and
        // the stock, pile 7, has the two of suit 0 on top.
        p.piles = new int[][] {{c(0, 0)}, {c(9, 1), c(5, 2)}, {c(6, 0)}, {c(12, 3)}, {c(11, 1)}, {c(10, 3)},
                {c(3, 1)}, {c(8, 1), c(1, 0)}, {}, {}, {}, {}, {}};
        // faceUp counts the face-up cards from the top, so only the six on pile 1 shows and the
        // nine under it is face down.
        p.faceUp[1] = 1;
        // The saved pile becomes the cursor, so play starts on pile 0 with its ace.
        p.pile = 0;
        Phone.play(p);

        // 1 sends the ace to an empty foundation, for 5 credits.
        Phone.key(49);
        browsing();
        Phone.Position t = Phone.Position.saved();
        assertArrayEquals(new int[] {c(0, 0)}, t.piles[9]);
        assertEquals(0, t.piles[0].length);
        assertEquals(5, t.score);

        // 3 undoes it, credits too.
        Phone.key(51);
        browsing();
        t = Phone.Position.saved();
        assertArrayEquals(new int[] {c(0, 0)}, t.piles[0]);
        assertEquals(0, t.piles[9].length);
        assertEquals(0, t.score);

        // The red six is taken, carried right and dropped on the black seven.
        Phone.key(Phone.RIGHT);
        assertEquals(1, cursor());
        Phone.key(Phone.FIRE);
        Phone.waitFor("carrying", () -> App.screenState == 7);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        browsing();
        t = Phone.Position.saved();
        assertArrayEquals(new int[] {c(6, 0), c(5, 2)}, t.piles[2]);
        // After the drop, pile 2 has two face-up cards and pile 1 none, its nine still face down.
        assertEquals(2, t.faceUp[2]);
        assertEquals(0, t.faceUp[1]);

        // The face-down card left behind is turned.
        Phone.key(Phone.LEFT);
        assertEquals(1, cursor());
        Phone.key(Phone.FIRE);
        browsing();
        assertEquals(1, Phone.Position.saved().faceUp[1]);

        // Up to the stock; the standard level draws one card.
        Phone.key(Phone.UP);
        assertEquals(7, cursor());
        Phone.key(Phone.FIRE);
        browsing();
        t = Phone.Position.saved();
        assertArrayEquals(new int[] {c(1, 0)}, t.piles[8]);
        assertArrayEquals(new int[] {c(8, 1)}, t.piles[7]);
    }
}
