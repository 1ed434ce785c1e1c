import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Draws, passes and undo on the board, through the keys. */
public class StockAndUndoTest {

    static int c(int rank, int suit) {
        return Phone.card(rank, suit);
    }

    static Phone.Position key(int code) throws Exception {
        Phone.key(code);
        PlayTest.browsing();
        return Phone.Position.saved();
    }

    @Test
    public void drawThreeRecyclesWhilePassesLastAndUndoTakesEachStepBack() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.Position p = new Phone.Position();
        p.level = 3; // Vegas, draw 3, three passes
        p.passes = 3;
        p.piles[0] = new int[] {c(9, 2), c(8, 0), c(7, 2)};
        p.faceUp[0] = 2;
        p.piles[1] = new int[] {c(9, 3)};
        p.piles[7] = new int[] {c(1, 1), c(2, 1), c(3, 1), c(4, 1)};
        p.faceUp = new int[] {2, 1, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1};
        Phone.play(p);

        Phone.Position t = key(Phone.FIRE);
        assertArrayEquals(new int[] {c(4, 1), c(3, 1), c(2, 1)}, t.piles[8]);
        assertEquals(3, t.faceUp[8]);
        t = key(Phone.FIRE);
        assertEquals(4, t.piles[8].length);
        assertEquals(1, t.faceUp[8]);
        assertEquals(0, t.piles[7].length);
        assertEquals(2, t.passes); // emptying the stock used a pass
        t = key(51);               // undo the draw: the pass comes back too
        assertArrayEquals(new int[] {c(4, 1), c(3, 1), c(2, 1)}, t.piles[8]);
        assertEquals(3, t.faceUp[8]);
        assertEquals(3, t.passes);

        key(Phone.FIRE);
        t = key(Phone.FIRE);       // the empty stock takes the waste back
        assertArrayEquals(p.piles[7], t.piles[7]);
        assertEquals(0, t.piles[8].length);
        t = key(51);               // undo the recycle
        assertArrayEquals(new int[] {c(4, 1), c(3, 1), c(2, 1), c(1, 1)}, t.piles[8]);
        assertEquals(0, t.piles[7].length);

        // A run of two carried from pile 0 onto the black ten of pile 1, then undone.
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.get(SolitaireScreen.class, "currentPile"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("choosing", () -> App.screenState == 2);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitFor("carrying", () -> App.screenState == 7);
        Phone.key(Phone.RIGHT);
        t = key(Phone.FIRE);
        assertArrayEquals(new int[] {c(9, 3), c(8, 0), c(7, 2)}, t.piles[1]);
        assertEquals(3, t.faceUp[1]);
        assertEquals(0, t.faceUp[0]);
        t = key(51);
        assertArrayEquals(p.piles[0], t.piles[0]);
        assertEquals(2, t.faceUp[0]);
        assertEquals(1, t.faceUp[1]);

        // Its face-down card turned over the run's absence, then turned back by undo.
        p.piles[0] = new int[] {c(9, 2)};
        p.faceUp[0] = 0;
        p.pile = 0;
        p.passes = 0;
        p.piles[8] = new int[0];
        Phone.play(p);
        t = key(Phone.FIRE);
        assertEquals(1, t.faceUp[0]);
        t = key(51);
        assertEquals(0, t.faceUp[0]);
        assertArrayEquals(new int[] {c(9, 2)}, t.piles[0]);

        // Vegas draw 1 has a single pass: once the stock is out the cursor cannot go back to it.
        p.level = 2;
        p.passes = 1;
        p.pile = 7;
        p.piles[7] = new int[] {c(1, 1)};
        Phone.play(p);
        t = key(Phone.FIRE);
        assertArrayEquals(new int[] {c(1, 1)}, t.piles[8]);
        assertEquals(0, t.passes);
        assertEquals(8, t.pile);
        assertEquals(8, key(Phone.LEFT).pile);
    }
}
