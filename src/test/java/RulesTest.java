/*
 * Tests the card rules on SolitaireScreen's statics without a running MIDlet. Each check loads a
 * Phone.Position through SolitaireScreen.load, lifts cards with moveCards, and asks canStack or
 * commitMove where they go. The tests cover tableau and foundation placement, per-level scoring
 * and the win bonus, score clamping and the best tier, and buying pictures. They also cover the
 * save layout with cards in hand, a full deal, and darkenPalette on a PNG palette chunk.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;

/** The rules under the board, through SolitaireScreen's static table; no phone needed. */
public class RulesTest {

    static int c(int rank, int suit) {
        return Phone.card(rank, suit);
    }

    Phone.Position p = new Phone.Position();

    @Before
    public void table() {
        SolitaireScreen.initPiles();
        // Pile 0: black nine on a red ten; pile 1 empty; pile 2 a red eight; foundation 9 the ace
        // of suit 0.
        p.piles[0] = new int[] {c(9, 2), c(8, 0)};
        // Both cards of pile 0 are face up; pile 1 is empty, so 0; pile 6 shows only its two.
        p.faceUp[0] = 2;
        p.faceUp[1] = 0;
        p.piles[2] = new int[] {c(7, 2)};
        p.piles[3] = new int[] {c(12, 1)};
        p.piles[4] = new int[] {c(0, 1)};
        p.piles[5] = new int[] {c(1, 0)};
        p.piles[6] = new int[] {c(7, 3), c(1, 1)};
        p.faceUp[6] = 1;
        p.piles[9] = new int[] {c(0, 0)};
    }

    /**
     * Reloads p each call, so every check starts from p as it now stands, including changes made
     * between calls.
     */
    boolean lift(int from, int count, int to) throws Exception {
        p.load();
        SolitaireScreen.moveCards(from, count);
        return SolitaireScreen.canStack(to);
    }

    @Test
    public void tableauTakesOneLowerOfTheOtherColourAndKingsOnEmptyPiles() throws Exception {
        assertTrue(lift(2, 1, 0));   // red eight on black nine
        assertFalse(lift(0, 1, 2));  // black nine on red eight: not one lower
        assertFalse(lift(6, 1, 5));  // two on two
        assertTrue(lift(3, 1, 1));   // king on the empty pile
        assertFalse(lift(2, 1, 1));  // eight on the empty pile
        assertFalse(lift(4, 1, 5));  // an ace never goes on the tableau
        assertTrue(lift(2, 1, 2));   // back where it came from
        // Changing p here takes effect at the next lift, which loads p again.
        p.piles[2] = new int[] {c(7, 0)};
        assertFalse(lift(2, 1, 0));  // black eight on black nine
        p.piles[6] = new int[] {c(9, 1), c(2, 0)};
        assertFalse(lift(2, 1, 6));  // onto a face-down card
    }

    @Test
    public void foundationTakesAcesThenTheNextOfTheSameSuitOneAtATime() throws Exception {
        // Piles 9 to 12 are the foundations; only 9 holds a card, so 10 is empty.
        assertTrue(lift(4, 1, 10));  // ace on an empty foundation
        assertFalse(lift(2, 1, 10)); // eight on an empty foundation
        assertTrue(lift(5, 1, 9));   // two of suit 0 on its ace
        assertFalse(lift(6, 1, 9));  // two of suit 1 on the ace of suit 0
        p.piles[0] = new int[] {c(2, 0), c(1, 0)};
        assertFalse(lift(0, 2, 9));  // a run never goes to a foundation
    }

    @Test
    public void foundationCardsScorePerLevelAndTheLastOneWinsWithTheBonus() throws Exception {
        for (int level = 0; level < 4; level++) {
            p.level = level;
            p.score = 0;
            assertTrue(lift(5, 1, 9));
            SolitaireScreen.commitMove(9);
            // p.score starts at 0, so the score after the move equals that level's per-card value
            // in column 3 of levelRules.
            assertEquals(SolitaireScreen.levelRules[level][3], SolitaireScreen.score);
            // Taking it back off costs the same.
            SolitaireScreen.moveCards(9, 1);
            assertEquals(0, SolitaireScreen.score);
        }
        // Level 3, with every foundation full except suit 3, whose king waits on pile 0; moving it
        // completes the table.
        Phone.Position last = new Phone.Position();
        last.level = 3;
        last.piles[0] = new int[] {c(12, 3)};
        for (int s = 0; s < 4; s++) {
            last.piles[9 + s] = new int[s == 3 ? 12 : 13];
            for (int r = 0; r < last.piles[9 + s].length; r++) last.piles[9 + s][r] = c(r, s);
        }
        last.load();
        SolitaireScreen.moveCards(0, 1);
        SolitaireScreen.commitMove(12);
        assertTrue(SolitaireScreen.gameWon);
        // 10 for the card at level 3 plus the 400 bonus. The win is counted in levelPlays at 4 +
        // level, so 7 here.
        assertEquals(10 + 400, SolitaireScreen.score);
        assertEquals(1, SolitaireScreen.levelPlays[7]);
    }

    @Test
    public void scoreIsClampedToFiveDigitsAndBestTierFollowsItUpOnly() throws Exception {
        // Level 0 pays 5 a card: 99998 + 5 = 100003, clamped to 99999.
        p.score = 99998;
        assertTrue(lift(5, 1, 9));
        SolitaireScreen.commitMove(9);
        assertEquals(99999, SolitaireScreen.score);
        assertEquals(5, SolitaireScreen.bestTier);
        // A purchase spends credits but keeps the tier.
        assertTrue(SolitaireScreen.buyBonus(5));
        assertEquals(99399, SolitaireScreen.score);
        assertEquals(5, SolitaireScreen.bestTier);

        // A deal charges 52: -99990 - 52 = -100042, clamped to -99999; bestTier stays -1 because
        // it only rises.
        p.score = -99990;
        p.bestTier = -1;
        p.load();
        SolitaireScreen.dealCards();
        assertEquals(-99999, SolitaireScreen.score);
        assertEquals(-1, SolitaireScreen.bestTier);
        // From 150, taking the ace off foundation 9 costs 5 (145) and putting it back pays 5
        // (150). This raises the tier to 0 for having passed 100.
        p.score = 150;
        p.load();
        SolitaireScreen.moveCards(9, 1);
        SolitaireScreen.commitMove(9);
        assertEquals(0, SolitaireScreen.bestTier); // passed 100, not 200
    }

    @Test
    public void aPictureIsBoughtOnceForItsPriceWhenTheCreditsReachIt() throws Exception {
        p.score = 250;
        p.load();
        assertFalse(SolitaireScreen.buyBonus(2));  // 300 > 250
        assertTrue(SolitaireScreen.buyBonus(1));   // 200
        assertEquals(50, SolitaireScreen.score);
        // bonusMask sets bit n for picture n, so picture 1 gives 2.
        assertEquals(2, SolitaireScreen.bonusMask);
        assertEquals(1, SolitaireScreen.lastBonus);
        SolitaireScreen.score = 500;
        assertFalse(SolitaireScreen.buyBonus(1));  // once only
        assertEquals(500, SolitaireScreen.score);
    }

    @Test
    public void saveAndLoadGiveBackTheTableWithCardsInHandPutDownAndTakenAgain() throws Exception {
        p.score = 77;
        p.bonusMask = 5;
        p.plays = new int[] {1, 2, 3, 4, 5, 6, 7, 8};
        p.load();
        // Both cards of pile 0 go into the hand, yet the save writes them still on pile 0,
        // matching p.bytes().
        SolitaireScreen.moveCards(0, 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SolitaireScreen.save(new DataOutputStream(bytes));
        assertArrayEquals(p.bytes(), bytes.toByteArray());
        // Still in hand after the save: dropped elsewhere, then the saved table read back.
        SolitaireScreen.commitMove(1);
        assertEquals(0, Phone.Position.saved().piles[0].length);
        // Reading the bytes saved before the drop puts the two cards back on pile 0.
        initAndLoad(bytes.toByteArray());
        // Comparing the whole byte images covers every field, plays and bonusMask included.
        assertArrayEquals(p.bytes(), Phone.Position.saved().bytes());
    }

    /**
     * initPiles runs before load, as in table(), so the load starts from initPiles' table rather
     * than from earlier moves.
     */
    static void initAndLoad(byte[] data) throws Exception {
        SolitaireScreen.initPiles();
        SolitaireScreen.load(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void aDealLaysOutAll52CardsChargesAndCountsThePlay() throws Exception {
        // At level 1 the deal counts its play in plays[1].
        p.level = 1;
        p.load();
        SolitaireScreen.dealCards();
        Phone.Position t = Phone.Position.saved();
        HashSet<Integer> cards = new HashSet<Integer>();
        int dealt = 0;
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1, t.piles[i].length);
            assertEquals(1, t.faceUp[i]);
            dealt += t.piles[i].length;
            for (int card : t.piles[i]) cards.add(card);
        }
        for (int card : t.piles[7]) cards.add(card);
        assertEquals(28, dealt);
        assertEquals(24, t.piles[7].length);
        // 52 distinct values across the tableau and stock mean each card was dealt exactly once.
        assertEquals(52, cards.size());
        for (int card : cards) assertTrue(card >= 0 && card < 52);
        assertEquals(-52, t.score);
        assertEquals(1, t.plays[1]);
        assertFalse(t.won);
    }

    /**
     * Lays out bytes as PNG chunks: a fixed 20-byte lead, the palette chunk's length at 20 and
     * type at 24, the palette from 28, a CRC32, then a closing 8 bytes.
     */
    static byte[] png(byte[] palette) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 0, 73, 72, 68, 82, 9, 9, 9, 9}, 0, 20);
        png.write(new byte[] {0, 0, 0, (byte) palette.length, 80, 76, 84, 69}, 0, 8);
        png.write(palette, 0, palette.length);
        CRC32 crc = new CRC32();
        // The CRC covers the 4 type bytes and the palette, starting at offset 24, as PNG chunk
        // CRCs do.
        crc.update(png.toByteArray(), 24, 4 + palette.length);
        // The CRC is written big-endian, high byte first.
        png.write(new byte[] {(byte) (crc.getValue() >> 24), (byte) (crc.getValue() >> 16), (byte) (crc.getValue() >> 8), (byte) crc.getValue()}, 0, 4);
        png.write(new byte[] {0, 0, 0, 0, 73, 69, 78, 68}, 0, 8);
        return png.toByteArray();
    }

    @Test
    public void unpackDarkensThePaletteRewritesItsCrcAndLeavesOtherDataAlone() {
        byte[] data = png(new byte[] {(byte) 255, (byte) 128, 0, 30, 60, 90});
        SolitaireScreen.darkenPalette(data, 5);
        // Each palette byte becomes two thirds of itself, rounded down: 255 to 170, 128 to 85, 90
        // to 60.
        assertArrayEquals(new byte[] {(byte) 170, 85, 0, 20, 40, 60}, java.util.Arrays.copyOfRange(data, 28, 34));
        CRC32 crc = new CRC32();
        crc.update(data, 24, 10);
        // The CRC is read back big-endian from the four bytes after the palette and must match one
        // computed over the type and the darkened palette.
        assertEquals(crc.getValue(), ((data[34] & 0xFFL) << 24) | ((data[35] & 0xFF) << 16) | ((data[36] & 0xFF) << 8) | (data[37] & 0xFF));
        // The closing bytes equal those of an untouched png, so nothing after the CRC is
        // rewritten.
        assertArrayEquals(java.util.Arrays.copyOfRange(png(new byte[6]), 38, 46), java.util.Arrays.copyOfRange(data, 38, 46));

        // This array holds the first three type bytes of a palette chunk with no chunk layout
        // around them, and darkenPalette must leave it unchanged.
        byte[] plain = {1, 2, 3, 80, 76, 84, 5, 6, 7, 8, 9, 10, 11, 12};
        byte[] copy = plain.clone();
        SolitaireScreen.darkenPalette(plain, 5);
        assertArrayEquals(copy, plain);
    }
}
