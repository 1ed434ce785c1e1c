/*
 * Runs a solitaire (patience) game on a 128x160 MIDP canvas. Static state holds thirteen piles
 * (0-6 tableau columns, 7 stock, 8 waste, 9-12 foundations), with each card coded as rank * 4 +
 * suit; the instance draws them into screenImage and animates every move. A move goes through
 * moveCards, which lifts cards into movingCards, then canStack, then commitMove, which puts them
 * down, scores and keeps a single undo record that finishMove later plays back with replaying set.
 * drawFrame renders one frame by dispatching on App.screenState, while onKey moves the cursor or
 * changes that state; beginMove and stepMove script multi-step moves through state 12. initPiles
 * must run before dealCards or load so the pile arrays exist.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SolitaireScreen extends CanvasView {

    /**
     * Per level: index 0 is how many cards a stock draw turns over and the cap on the waste fan, 1
     * the starting passesLeft, 2 the score added at each deal, 3 the score for each card put on a
     * foundation (and taken back when one leaves it), 4 the bonus for getting all 52 cards onto
     * the foundations.
     */
    public static final int[][] levelRules = {
        {1, Integer.MAX_VALUE, -52, 5, 100}, {3, Integer.MAX_VALUE, -52, 10, 200},
        {1, 1, -52, 5, 300}, {3, 3, -52, 10, 400}
    };
    /**
     * Score thresholds: addScore raises bestTier past each one reached, and buyBonus spends
     * bonusScores[i] to set bit i of bonusMask.
     */
    public static final int[] bonusScores = {
        100, 200, 300, 400, 500, 600
    };
    /**
     * Selects the row of levelRules and the entries of levelPlays that the current game uses.
     */
    public static int levelIndex = 0;
    /**
     * dealCards clears this and commitMove sets it once the foundations hold all 52 cards; while
     * it is set, drawFrame shows the win banner and any key opens the menu.
     */
    public static boolean gameWon = true;
    public static boolean gameStarted = false;
    /**
     * Highest bonusScores index reached, -1 after resetGame; addScore only ever raises it, and
     * drawFrame starts the score blink when it changes.
     */
    public static int bestTier;
    /**
     * tableau[p] holds pile p from bottom to top; initPiles sizes column p at p + 13 (p face-down
     * cards plus a full run of 13), stock and waste at 24, and foundations at 13.
     */
    private static int tableau[][] = new int[13][];
    /**
     * Card count per pile; slots above the count keep old values, and selectPile reads the card
     * just drawn from the stock out of such a slot.
     */
    private static int pileCounts[] = new int[13];
    /**
     * How many top cards of each pile are face up; for the waste it is how many cards the fan
     * shows, which commitMove caps at levelRules[levelIndex][0].
     */
    private static int pileFaceUp[] = new int[13];
    private static int seed;
    /**
     * Pile under the cursor and the pile that lifts, draws and flips act on.
     */
    private static int currentPile;
    public static int score = 0;
    public static int bonusMask = 0;
    public static int lastBonus = 0;
    /**
     * Cards in hand: moveCards fills these and commitMove empties them; a stock draw leaves
     * movingCount at 0 because the card goes straight onto the waste.
     */
    private static int movingCount;
    private static int movingFrom;
    private static int movingCards[] = new int[13];
    /**
     * Stock refills left; moveCards spends one when the stock is emptied, and drawStock and onKey
     * refuse a refill at 0.
     */
    private static int passesLeft;
    /**
     * Waste fan size captured by moveCards, restored by commitMove when a waste card is put back,
     * and copied into savedCount when a draw or recycle record starts.
     */
    private static int savedFaceUp;
    /**
     * Set when a waste card is lifted while the fan showed fewer than two cards; commitMove and
     * finishMove read it when replaying a return to the waste.
     */
    private static boolean canRecycle;
    /**
     * One undo record only: moveActive says it is valid and moveKind is 0 for a card move, 1 for a
     * stock draw, 2 for a waste recycle and 3 for a turned card; startMove clears it, and a new
     * record replaces the old one.
     */
    private static boolean moveActive;
    private static boolean replaying;
    private static int moveKind;
    /**
     * moveSource is the pile the undo takes cards from and moveTarget the pile it returns them to;
     * moveLength counts the cards.
     */
    private static int moveSource;
    private static int moveTarget;
    private static int moveLength;
    /**
     * Waste fan size from before a draw or recycle run, written back by resetTurn after that run
     * is undone.
     */
    private static int savedCount;
    /**
     * Entries 0-3 count deals per level (dealCards) and entries 4-7 wins per level (commitMove).
     */
    public static int levelPlays[] = new int[8];
    public static SolitaireScreen current;
    /**
     * Widths of the four suit glyphs in the card sheet, indexed by card & 3.
     */
    private static final int cardWidths[] = {
        6, 7, 6, 6
    };
    /**
     * Widths of the 13 rank glyphs, indexed by card >> 2.
     */
    private static final int slotWidths[] = {
        4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 4, 5, 4
    };
    /**
     * Sheet x of each suit glyph, the running sum of cardWidths: 0, 6, 13, 19.
     */
    private static final int cardOffsets[] = {
        0, 6, 13, 19
    };
    /**
     * Sheet x of each rank glyph within its colour strip, the running sum of slotWidths, e.g. 36 +
     * 5 = 41 for rank 10.
     */
    private static final int cardRowOffsets[] = {
        0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 
        41, 45, 50
    };
    /**
     * The first rank strip starts right after the suit glyphs, at 19 + 6 = 25; drawCard uses it
     * when bit 1 of the card is set.
     */
    private static final int wideSlotOffset = cardOffsets[3] + cardWidths[3];
    /**
     * The second rank strip starts after the 13 rank glyphs of the first (55 px), at 25 + 55 = 80;
     * drawCard uses it when bit 1 is clear.
     */
    private static final int narrowSlotOffset = wideSlotOffset + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 5 + 4 + 5 + 4;
    /**
     * Left x of piles 7-12 (stock, waste, four foundations), indexed by pile - 7; tableau columns
     * use 2 + 18 * p instead.
     */
    private static final int wastePileX[] = {
        1, 20, 56, 74, 92, 110
    };
    /**
     * Entries 0-4 are label widths for menu cursor 0-4, and entries 5-9 their x in menuLabels. Each
     * x is the sum of the widths before it, for example 64 + 56 = 120.
     */
    private static final int labelWidths[] = {
        64, 56, 62, 32, 48, 0, 64, 120, 182, 214
    };
    /**
     * Horizontal offsets for the win banner, easing from 180 down to 0 with a small overshoot
     * below zero; drawFrame walks it forward or backward and flips its sign according to
     * swayPhase.
     */
    public static final int swayTable[] = {
        180, 150, 130, 115, 99, 85, 73, 62, 52, 43, 
        36, 29, 23, 17, 12, 8, 5, 3, 1, -1, 
        -2, -2, -2, -1, -1, 0
    };
    private Image background;
    public static Image screenImage;
    public static Graphics screenGraphics;
    private Image cardImage;
    private Graphics cardGraphics;
    private Image cardSheet;
    private Image suitSheet;
    private final Image cardFrames[] = new Image[13];
    /**
     * Shadow mask built by the constructor: rows 0-108 of 16 ints form the translucent body, row 0
     * shaped like the card back's top edge, and ints 1744-1759 hold the bottom edge row.
     */
    private int pixelBuffer[];
    /**
     * Three cursor arrow frames, chosen by arrowOffset 0-2.
     */
    private Image pileCursors[] = new Image[3];
    private Image emptyIcon;
    private Image refillIcon;
    public static Image digitSheet;
    /**
     * Counts 4 down to 0 while the cursor arrow glides to a newly selected pile.
     */
    private int flashTimer;
    private int frameCounter;
    /**
     * -1 hides the cursor arrow; it steps toward 2 while nothing is selected and toward -1 while a
     * selection or animation is drawn.
     */
    private int arrowOffset;
    private int lastPile;
    private int lastCount;
    private int drawnX;
    private int drawnY;
    private boolean drewCard;
    /**
     * Index in the pile of the lowest card of the chosen run, or of the single top card being
     * lifted.
     */
    private int topIndex;
    private int targetX;
    private int targetY;
    private int fanWidth;
    private int fanHeight;
    private int blinkPhase;
    private Image tempImage;
    private Graphics tempGraphics;
    /**
     * Height of tempImage: selectPile sets it to 20 + 8 * (n - 1) for n lifted cards and
     * createBuffer to 110.
     */
    private int tempHeight;
    /**
     * Screen position of the first lifted card, recorded by selectPile and used by slideWaste.
     */
    private int wasteX;
    private int wasteY;
    private int moveCount;
    private boolean needsRedraw;
    private int selectedPile;
    private int lastSelected;
    private int lastTableau = -1;
    private int lastWaste = 0;
    /**
     * x shift of the waste card being animated, in 8 px steps across the fan.
     */
    private int wasteOffset;
    /**
     * moveTotal is the card count of a stock/waste animation, moveDuration its length in frames,
     * moveStep how many cards have started and moveSpan the fan size being drawn.
     */
    private int moveTotal;
    private int moveDuration;
    private int moveStep;
    private int moveSpan;
    /**
     * True when the stock/waste animation deals from stock to waste, false when it returns cards
     * to the stock.
     */
    private boolean dragging;
    /**
     * targetPile is where the cursor ends after a scripted move, sourcePile and destPile its ends,
     * and moveMode the step stepMove is on.
     */
    private int targetPile;
    private int sourcePile;
    private int destPile;
    private int moveMode;
    private boolean quitRequested;
    private boolean animating;
    private boolean autoMode;
    public static Image menuPanel;
    private Image labelBackdrop;
    private Image labelImage;
    private Graphics labelGraphics;
    /**
     * scrollPos eases toward the score bar's target x; scrollX is where the bar was last drawn.
     */
    private int scrollX;
    private int scrollPos;
    private Image scoreBar;
    private Image scoreBarEnd;
    private Graphics scoreGraphics;
    private int rgbBuffer[];
    private int swayPhase;
    /**
     * Starts outside the clamped score range of ±99999, so the first drawScore always renders the
     * digits.
     */
    private int displayedScore = 100000;
    /**
     * First of the three columns the score bar sits under; drawFrame picks it so the bar covers as
     * few cards as possible.
     */
    public static int cursorPile;
    private boolean menuOpen;
    private boolean menuRequested;
    private boolean menuPending;
    public static boolean menuToGallery;
    public static boolean galleryRequested;
    /**
     * 0 while the menu items are shown; 1 and 2 are the two answers of the confirmation that item
     * 2 opens.
     */
    private int menuChoice;
    /**
     * Counts 5 down to 0 while the menu panel slides in or out.
     */
    private int menuTimer;
    /**
     * Menu item 0-3, or 4 for the confirmation label.
     */
    private int menuCursor;
    private int menuLastCursor;
    private int menuAnimTimer;
    private Image menuLabels;
    /**
     * State of nextRandom, kept apart from seed so sparkles do not advance the deal sequence.
     */
    private static int randomSeed = 1;
    private int messageTimer;
    /**
     * Two encoded background images; setup decodes the one chosen by App.hintsEnabled whenever
     * background is null.
     */
    private byte backgroundData[][] = new byte[2][];
    private boolean galleryUnderMenu;
    /**
     * Key pressed during a lift animation, replayed by drawFrame once input is accepted again.
     */
    private int pendingKey = 0;

    /**
     * Allocates every pile array, marks one card face up per pile and drops the undo record; the
     * do/while with i++ < 12 runs i from 0 to 12, covering all 13 piles.
     */
    public static final void initPiles() {
        int i = 0;
        do {
            tableau[i] = new int[i < 7 ? i + 13 : i < 9 ? 24 : 13];
            pileFaceUp[i] = 1;
        } while (i++ < 12);
        moveActive = replaying = false;
    }

    /**
     * Multiplies seed by 125 modulo 2796203 and returns its absolute value minus 1, so results can
     * be -1; Java's % keeps the sign of a negative product.
     */
    public static final int nextSeed() {
        return Math.abs(seed = seed * 125 % 2796203) - 1;
    }

    /**
     * Clears score, bonuses and statistics; bestTier -1 means the first threshold, 100, is not yet
     * reached.
     */
    public static final void resetGame() {
        gameStarted = true;
        bestTier = -1;
        score = bonusMask = lastBonus = 0;
        levelPlays = new int[8];
    }

    public static final void dealCards() {
        // Each deal first adds levelRules[levelIndex][2] to the score, which is -52 in every row.
        addScore(levelRules[levelIndex][2]);
        seed = (int) (Math.abs(System.currentTimeMillis()) + 1L);
        passesLeft = levelRules[levelIndex][1];
        moveActive = replaying = gameWon = false;
        movingCount = 0;
        // Counts a play for this level; commitMove counts the win in levelPlays[levelIndex + 4].
        levelPlays[levelIndex]++;
        int src[] = new int[52];
        int dst[] = new int[52];
        for (int i = 0; i < 52; i++) {
            dst[i] = i;
        }
        // Three passes: interleave both halves, then reassemble the deck from random-sized chunks
        for (int pass = 0; pass < 3; pass++) {
            // Interleave: card i goes to 2i and card 51 - i to 2i + 1, alternating cards from both
            // ends of the deck.
            for (int i = 0; i < 26; i++) {
                src[i << 1] = dst[i];
                src[(i << 1) + 1] = dst[51 - i];
            }
            int run;
            // Cuts into chunks of nextSeed() % 6 + 4 cards, capped by what remains, taken from the
            // end of src and laid from the front of dst; e.g. a first chunk of 5 copies
            // src[47..51] to dst[0..4], keeping the order inside the chunk.
            for (int pos = 0; pos < 52; pos += run) {
                run = Math.min(nextSeed() % 6 + 4, 52 - pos);
                for (int k = 0; k < run; k++) {
                    dst[pos + k] = src[52 - pos - run + k];
                }
            }
        }
        int pos = 0;
        // Column i gets i + 1 cards from the shuffled deck with only its last face up, 28 cards in
        // all.
        for (int i = 0; i < 7; i++) {
            pileCounts[i] = i + 1;
            pileFaceUp[i] = 1;
            for (int j = 0; j < i + 1; j++) {
                tableau[i][j] = dst[pos++];
            }
        }
        for (int i = 9; i < 13; i++) {
            pileCounts[i] = 0;
        }
        // The waste starts empty with no fan.
        savedFaceUp = 0;
        pileFaceUp[8] = 0;
        pileCounts[8] = 0;
        int stockCount = 0;
        // The remaining 24 cards become the stock in shuffled order, and currentPile = 7 puts the
        // cursor on it.
        do {
            currentPile = 7;
            pileCounts[7] = ++stockCount;
            tableau[7][stockCount - 1] = dst[pos];
        } while (++pos < 52);
    }

    /**
     * Lifts count cards from pile from; tableau and foundation cards stay in movingCards, while a
     * stock card goes straight onto the waste. savedFaceUp keeps the waste fan size so commitMove
     * can restore it if the card is put back.
     */
    public static final void moveCards(int from, int count) {
        movingFrom = from;
        movingCount = count;
        savedFaceUp = pileFaceUp[8];
        if (from < 7) {
            // The face-up count drops first, then pileCounts shrinks and its new value is the copy
            // start, so the top count cards are taken in their order.
            pileFaceUp[from] -= count;
            System.arraycopy(tableau[from], pileCounts[from] -= count, movingCards, 0, movingCount);
            return;
        }
        if (from == 7) {
            // Stock: nothing stays in hand; the top stock card is moved onto the waste here and
            // also copied to movingCards[0] for drawing, so commitMove(8) only updates the fan.
            movingCount = 0;
            movingCards[0] = tableau[8][pileCounts[8]++] = tableau[7][--pileCounts[7]];
            // Emptying the stock spends a pass while any remain.
            if (pileCounts[7] == 0 && passesLeft > 0) {
                passesLeft--;
                return;
            }
        } else {
            if (from == 8) {
                movingCards[0] = tableau[8][--pileCounts[8]];
                // Records whether the fan showed fewer than two cards before this lift, for
                // replays of a return to the waste.
                canRecycle = savedFaceUp < 2;
                // The fan shrinks by one but stays at least 1 while the waste has cards, e.g. a
                // fan of 3 becomes 2, and a fan of 1 with cards below stays 1.
                pileFaceUp[8] = Math.max(savedFaceUp - 1, pileCounts[8] > 0 ? 1 : 0);
                return;
            }
            movingCards[0] = tableau[from][--pileCounts[from]];
            // A card taken off a foundation gives back the points it earned there.
            addScore(-levelRules[levelIndex][3]);
        }
    }

    /**
     * Checks whether the held card may be put on pile, with card = rank * 4 + suit and bit 1 as
     * the colour. Returning to the source pile, or any placement while replaying, is allowed.
     */
    public static final boolean canStack(int pile) {
        boolean allowed = replaying || movingFrom == pile;
        // top is -1 for an empty foundation, a column with no face-up card, and the stock and
        // waste.
        int top = pileCounts[pile] > 0 && pile >= 9 || pile < 7 && pileFaceUp[pile] > 0 ? tableau[pile][pileCounts[pile] - 1] : -1;
        int card = movingCards[0];
        // Column: one rank lower, not an Ace, other colour bit, e.g. card 33 (rank 8) on 38 (rank
        // 9): 9 - 8 = 1 and (38 ^ 33) & 2 = 2; or a King (rank 12) on an empty column.
        if (pile < 7 && (top >= 0 && card >> 2 != 0 && (top >> 2) - (card >> 2) == 1 && ((top ^ card) & 2) > 0 || pileCounts[pile] == 0 && card >> 2 == 12)) {
            allowed = true;
        } else if (pile >= 9 && movingCount == 1 && (top < 0 && card >> 2 == 0 || top >= 0 && card - top == 4)) {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Ends a card turn started by placeCard: outside a replay it records undo kind 3 and adds a
     * face-up card, and either way it counts back the card that selectPile lifted. Within a replay
     * no face-up card is added, so the net effect turns the card face down again.
     */
    public static final void recordMove() {
        if (!replaying) {
            moveActive = true;
            moveKind = 3;
            moveSource = moveTarget = currentPile;
            moveLength = 1;
            pileFaceUp[currentPile]++;
        }
        pileCounts[currentPile]++;
        movingCount = 0;
    }

    public static final void commitMove(int to) {
        System.arraycopy(movingCards, 0, tableau[to], pileCounts[to], movingCount);
        pileCounts[to] += movingCount;
        // Kind 0 stores the reverse move, from to back to movingFrom with the same count; moves
        // onto stock or waste are recorded by the branches below instead.
        if (!replaying && movingFrom != to && to != 7 && to != 8) {
            moveActive = true;
            moveKind = 0;
            moveLength = movingCount;
            moveTarget = movingFrom;
            moveSource = to;
        }
        if (to < 7) {
            pileFaceUp[to] += movingCount;
        } else if (to == 7 && movingFrom == 8) {
            // When replaying, a stock count back at 1 returns the pass that emptying the stock
            // spent.
            if (replaying || to == movingFrom) {
                if (pileCounts[7] == 1) {
                    passesLeft++;
                }
            } else if (moveActive && moveKind == 2) {
                moveLength++;
            } else {
                savedCount = savedFaceUp;
                moveKind = 2;
                moveLength = 1;
                moveActive = true;
            }
        } else if (to == 8) {
            if (movingFrom == 8) {
                pileFaceUp[8] = savedFaceUp;
            } else {
                pileFaceUp[8] = Math.min(levelRules[levelIndex][0], !canRecycle || !replaying ? pileFaceUp[8] + 1 : 1);
            }
            // Drawing from the stock: consecutive draws grow one kind 1 record, and the first draw
            // of a record resets the fan to 1; since startMove clears moveActive, each draw batch
            // starts its own record.
            if (movingFrom == 7) {
                if (replaying || to == movingFrom) {
                    if (pileCounts[7] == 1) {
                        passesLeft++;
                    }
                } else if (moveActive && moveKind == 1) {
                    moveLength++;
                } else {
                    savedCount = savedFaceUp;
                    moveKind = 1;
                    moveLength = 1;
                    pileFaceUp[8] = 1;
                    moveActive = true;
                }
            }
        }
        // Each card reaching a foundation scores levelRules[levelIndex][3]; when the four
        // foundations hold all 52, the win bonus is added and a win is counted.
        if (to >= 9) {
            addScore(levelRules[levelIndex][3]);
            if (pileCounts[9] + pileCounts[10] + pileCounts[11] + pileCounts[12] == 52) {
                addScore(levelRules[levelIndex][4]);
                gameWon = true;
                levelPlays[levelIndex + 4]++;
            }
        }
        movingCount = 0;
    }

    /**
     * Writes the level and started flag, then, if started, every pile slot, counts, face-up
     * counts, statistics and scalar state in a fixed order that load reads back.
     */
    public static final void save(DataOutputStream dataoutputstream) throws IOException {
        dataoutputstream.writeInt(levelIndex);
        dataoutputstream.writeBoolean(gameStarted);
        int mf = -1;
        if (gameStarted) {
            // Cards in hand are put down for saving and picked up again afterwards
            int held;
            if ((held = movingCount) > 0) {
                // commitMove to movingFrom records no undo, and moveCards afterwards lifts the
                // same cards again; for a card held from a foundation, the points given by the
                // commit are taken back by the lift, so the saved score matches the saved piles
                // and the score in memory ends unchanged.
                commitMove(mf = movingFrom);
            }
            int i;
            // Every slot is written, including the unused ones above each count, one byte per
            // card, so the record size depends only on the array lengths from initPiles.
            for (i = 0; i < tableau.length; i++) {
                for (int j = 0; j < tableau[i].length; j++) {
                    dataoutputstream.writeByte(tableau[i][j]);
                }
            }
            for (i = 0; i < pileCounts.length; i++) {
                dataoutputstream.writeByte(pileCounts[i]);
            }
            for (i = 0; i < pileFaceUp.length; i++) {
                dataoutputstream.writeByte(pileFaceUp[i]);
            }
            for (i = 0; i < levelPlays.length; i++) {
                dataoutputstream.writeInt(levelPlays[i]);
            }
            dataoutputstream.writeBoolean(gameWon);
            dataoutputstream.writeInt(bestTier);
            dataoutputstream.writeInt(seed);
            dataoutputstream.writeInt(passesLeft);
            dataoutputstream.writeInt(currentPile);
            dataoutputstream.writeInt(score);
            dataoutputstream.writeInt(bonusMask);
            dataoutputstream.writeInt(lastBonus);
            if (held > 0) {
                moveCards(mf, held);
            }
        }
    }

    /**
     * Reads back exactly what save wrote into the arrays initPiles allocated, so the pile array
     * lengths must equal those used when saving; card codes 0-51 fit a signed byte.
     */
    public static final void load(DataInputStream datainputstream) throws IOException {
        levelIndex = datainputstream.readInt();
        if (gameStarted = datainputstream.readBoolean()) {
            int i;
            for (i = 0; i < tableau.length; i++) {
                for (int j = 0; j < tableau[i].length; j++) {
                    tableau[i][j] = datainputstream.readByte();
                }
            }
            for (i = 0; i < pileCounts.length; i++) {
                pileCounts[i] = datainputstream.readByte();
            }
            for (i = 0; i < pileFaceUp.length; i++) {
                pileFaceUp[i] = datainputstream.readByte();
            }
            for (i = 0; i < levelPlays.length; i++) {
                levelPlays[i] = datainputstream.readInt();
            }
            gameWon = datainputstream.readBoolean();
            bestTier = datainputstream.readInt();
            seed = datainputstream.readInt();
            passesLeft = datainputstream.readInt();
            currentPile = datainputstream.readInt();
            score = datainputstream.readInt();
            bonusMask = datainputstream.readInt();
            lastBonus = datainputstream.readInt();
        }
    }

    /**
     * Buys bonus i if its bit in bonusMask is clear and the score covers its price, e.g. a score
     * of 350 buys bonus 2 (300) and leaves 50; bestTier is not lowered by the spend.
     */
    public static final boolean buyBonus(int i) {
        boolean bought = (bonusMask & 1 << i) == 0 && score >= bonusScores[i];
        if (bought) {
            bonusMask |= 1 << i;
            lastBonus = i;
            addScore(-bonusScores[i]);
        }
        return bought;
    }

    /**
     * Clamps the score to ±99999 and raises bestTier through every threshold now reached, e.g.
     * from -1 with score 250 up to 1; the bestTier < 5 test stops before indexing past
     * bonusScores.
     */
    private static void addScore(int amount) {
        score = Math.max(Math.min(99999, score + amount), -99999);
        while (bestTier < 5 && score >= bonusScores[bestTier + 1]) {
            bestTier++;
        }
    }

    /**
     * Reads all graphics from the stream in a fixed order, then allocates the offscreen images and
     * builds the shadow mask; input is set first because loadImage reads from it.
     */
    public SolitaireScreen(DataInputStream datainputstream) throws Exception {
        input = datainputstream;
        current = this;
        int i = 7;
        // Frames are read from index 6 down to 0; frames 0-5 also get a darkened copy at index +
        // 7, which drawCard uses for dimmed cards, while frame 6 is the card back.
        while (--i >= 0) {
            byte data[];
            datainputstream.readFully(data = new byte[datainputstream.readShort()]);
            cardFrames[i] = Image.createImage(data, 0, data.length);
            if (i < 6) {
                // darkenPalette edits the bytes in place, so the normal image has to be created
                // before it runs.
                darkenPalette(data, 5);
                cardFrames[i + 7] = Image.createImage(data, 0, data.length);
            }
            System.gc();
        }
        byte sheet[];
        datainputstream.readFully(sheet = new byte[datainputstream.readShort()]);
        cardSheet = Image.createImage(sheet, 0, sheet.length);
        // suitSheet is the darkened copy of cardSheet and is used only for dimmed cards.
        darkenPalette(sheet, 5);
        suitSheet = Image.createImage(sheet, 0, sheet.length);
        System.gc();
        int j = 3;
        while (--j >= 0) {
            pileCursors[j] = loadImage();
        }
        scoreBar = loadImage();
        digitSheet = loadImage();
        menuLabels = loadImage();
        menuPanel = loadImage();
        labelBackdrop = loadImage();
        emptyIcon = loadImage();
        refillIcon = loadImage();
        // The block's byte count divided by four gives one int per pixel; ints are stored from the
        // last index down. drawFrame draws it as a 73x26 banner.
        rgbBuffer = new int[j = datainputstream.readUnsignedShort() >> 2];
        while (--j >= 0) {
            rgbBuffer[j] = datainputstream.readInt();
        }

        SafeDialScreen.advanceProgress();
        j = 2;
        while (--j >= 0) {
            // Both backgrounds stay encoded; setup decodes one only when background is null.
            datainputstream.readFully(backgroundData[j] = new byte[datainputstream.readShort()]);
        }
        // Offscreen images: the 128x160 board, a 19x25 work area for drawFlip, the 39x6 score
        // digits and the 79x8 menu label.
        screenGraphics = (screenImage = Image.createImage(128, 160)).getGraphics();
        cardGraphics = (cardImage = Image.createImage(19, 25)).getGraphics();
        scoreGraphics = (scoreBarEnd = Image.createImage(39, 6)).getGraphics();
        labelGraphics = (labelImage = Image.createImage(79, 8)).getGraphics();
        // Copies the 16x22 card back into rows 0-21 of pixelBuffer (352 ints).
        cardFrames[6].getRGB(pixelBuffer = new int[1776], 0, 16, 0, 0, 16, 22);
        // Build a translucent shadow mask from the card back outline
        j = 352;
        // Row 21 (ints 336-351) becomes the edge row at 1744-1759 before the fill below overwrites
        // it: each opaque pixel turns into 0x88000000 and each clear one into 0.
        while (--j >= 336) {
            pixelBuffer[j + 1408] = (pixelBuffer[j] & 0xff000000) != 0 ? 0x88000000 : 0;
        }
        // Row 0 gets the same treatment, so the shadow follows the card back's top edge.
        j = -1;
        while (++j < 16) {
            pixelBuffer[j] = (pixelBuffer[j] & 0xff000000) != 0 ? 0x88000000 : 0;
        }
        // Rows 1-108 become solid translucent black, giving drawGhost a shadow up to 109 rows tall
        // plus its edge row.
        while (j < 1744) {
            pixelBuffer[j++] = 0x88000000;
        }
    }

    /**
     * With deal set a new game is dealt; either way the whole table is redrawn into screenImage.
     */
    public final void setup(boolean deal) {
        App.stopMusic();
        App.playTrack(0);
        pendingKey = 0;
        // All menu, gallery, quit and auto modes are cleared, whether or not a new game is dealt.
        menuToGallery = autoMode = menuRequested = menuOpen = animating = quitRequested = App.menuShown = false;
        if (deal) {
            App.optionsConfirmed = false;
            dealCards();
            cursorPile = arrowOffset = 0;
            // After a deal the cursor's memory for the top row points at the stock.
            lastTableau = 7;
            lastWaste = originX = messageTimer = flashTimer = 0;
        } else if (lastTableau < 0) {
            lastTableau = currentPile >= 7 ? currentPile : 7;
        }
        if (background == null) {
            System.gc();
            byte data[];
            // onHide drops the background to save memory, so it is decoded again here when needed.
            background = Image.createImage(data = backgroundData[App.hintsEnabled ? 0 : 1], 0, data.length);
        }
        boolean faceUp = false;
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.drawImage(background, 0, 0, 0);
        // Columns stand 18 px apart from x 2; face-down cards step 3 px and face-up ones 8 px,
        // with 2 px extra where the first face-up card follows a face-down one, e.g. 5 cards with
        // 2 face up sit at y 28, 31, 34, 39, 47.
        for (int i = 0; i < 7; i++) {
            int k = 2 + 18 * i;
            int j = 28;
            int n = pileCounts[i];
            for (int i1 = 0; i1 < n; i1++) {
                // faceUp carries over from the previous column, but the i1 > 0 test keeps a
                // column's first card from getting the extra gap.
                boolean wasFaceUp = faceUp;
                faceUp = pileCounts[i] - pileFaceUp[i] <= i1;
                if (!wasFaceUp && faceUp && i1 > 0) {
                    j += 2;
                }
                drawCard(screenGraphics, k, j, faceUp, false, tableau[i][i1]);
                j += faceUp ? 8 : 3;
            }
        }
        for (int k = 0; k < 4; k++) {
            int j1;
            if ((j1 = pileCounts[9 + k]) > 0) {
                drawCard(screenGraphics, 56 + 18 * k, 1, true, false, tableau[9 + k][j1 - 1]);
            }
        }
        drawStock(false);
        // The waste shows its top pileFaceUp[8] cards fanned 8 px apart from x 20, the topmost on
        // the right.
        int shown = pileFaceUp[8];
        for (int k = 0; k < shown; k++) {
            drawCard(screenGraphics, 20 + 8 * k, 1, true, false, tableau[8][pileCounts[8] - shown + k]);
        }
    }

    /**
     * Replaces tempImage with a 16x110 buffer, tall enough for a column's face-up cards in
     * drawMoving, and marks it for redraw; the old image is released before the new one is
     * allocated.
     */
    public final void createBuffer() {
        tempImage = null;
        System.gc();
        tempHeight = 110;
        tempGraphics = (tempImage = Image.createImage(16, 110)).getGraphics();
        needsRedraw = true;
    }

    /**
     * Lifts the top waste card: topIndex is the slot it held and moveCount is 1.
     */
    public final void selectWaste(boolean toCanvas) {
        topIndex = pileCounts[currentPile = 8];
        moveCount = 1;
        topIndex--;
        selectPile(toCanvas);
    }

    /**
     * Same as selectWaste for the top card of currentPile.
     */
    public final void selectTop() {
        topIndex = pileCounts[currentPile];
        moveCount = 1;
        topIndex--;
        selectPile(true);
    }

    /**
     * Lifts moveCount cards from currentPile, renders them into tempImage, erases them from the
     * screen image and redraws the card left on top. toCanvas also copies the changed area to the
     * canvas.
     */
    public final void selectPile(boolean toCanvas) {
        if (currentPile == 8) {
            // wasteOffset records where the top waste card sits in the fan, (fan - 1) * 8 px.
            wasteOffset = (pileFaceUp[8] - 1) * 8;
        }
        boolean onTableau;
        // Positions are taken before moveCards changes the counts: for a column, y passes the
        // face-down cards (3 px each, plus 2) and the face-up cards staying behind (8 px each),
        // e.g. 5 cards, 2 face up, lifting 1: 28 + 9 + 2 + 8 = 47.
        wasteX = (onTableau = currentPile < 7) ? 2 + currentPile * 18 : wastePileX[currentPile - 7] + Math.max(pileFaceUp[currentPile] - 1, 0) * 8;
        wasteY = onTableau ? 28 + (pileCounts[currentPile] - pileFaceUp[currentPile]) * 3 + (pileCounts[currentPile] != pileFaceUp[currentPile] ? 2 : 0) + (pileFaceUp[currentPile] - moveCount) * 8 : 1;
        moveCards(currentPile, moveCount);
        // The temp image is rebuilt only when the height changes: 20 px for one card plus 8 for
        // each extra card.
        if (tempHeight != (tempHeight = 20 + 8 * (moveCount - 1)) || tempImage == null) {
            tempGraphics = null;
            tempImage = null;
            System.gc();
            tempGraphics = (tempImage = Image.createImage(16, tempHeight)).getGraphics();
        }
        for (int i = 0; i < moveCount; i++) {
            // Cards go 8 px apart from y -1, leaving their top edge row out for drawSlot to draw
            // as a line; a stock card is read from the slot just above the stock count, where
            // moveCards left it.
            drawCard(tempGraphics, 0, i * 8 - 1, true, false, currentPile != 7 ? movingCards[i] : tableau[7][pileCounts[7]]);
        }
        // Erases the lifted cards from the board image by repainting that area from the
        // background.
        screenGraphics.setClip(wasteX, wasteY, 16, tempHeight + 2);
        screenGraphics.drawImage(background, 0, 0, 0);
        screenGraphics.setClip(0, 0, 128, 160);
        int lift = 0;
        // The card now on top is redrawn: a column's new top sits 8 px higher if still face up or
        // 5 px if face down, and the waste card moves 8 px left when the fan showed more than one.
        if (topIndex > 0) {
            drawCard(screenGraphics, wasteX - (currentPile == 8 && wasteOffset != 0 ? 8 : 0), wasteY - (lift = currentPile < 7 ? pileFaceUp[currentPile] > 0 ? 8 : 5 : 0), currentPile >= 8 || currentPile != 7 && pileFaceUp[currentPile] > 0, false, tableau[currentPile][topIndex - 1]);
        }
        if (currentPile == 7 || currentPile == 8) {
            drawStock(toCanvas);
        }
        if (toCanvas) {
            // Only the lifted area, extended up by lift, is copied to the canvas before
            // App.clipScreen is applied.
            canvasGraphics.setClip(wasteX, wasteY - lift, 16, 22 + lift);
            canvasGraphics.drawImage(screenImage, 0, 0, 0);
            App.clipScreen(canvasGraphics);
        }
        // Source and slide start both point at this pile, and originX 0 starts slideWaste's lift.
        selectedPile = lastSelected = currentPile;
        originX = 0;
        flashTimer = 0;
    }

    /**
     * Rebuilds the board after onHide released the background. setup closes the menu, so if it was
     * open drawFrame runs once with menuRequested to draw a dimmed board and reopen it;
     * canvasGraphics is saved around that call because drawFrame redirects it to screenGraphics
     * and does not switch it back.
     */
    public final void onShow() {
        boolean wasMenuOpen = menuOpen;
        if (background == null) {
            setup(false);
            if (wasMenuOpen) {
                Graphics graphics = super.canvasGraphics;
                menuRequested = true;
                drawFrame();
                super.canvasGraphics = graphics;
            }
        }
        super.canvasGraphics.drawImage(screenImage, 0, 0, 0);
    }

    /**
     * Releases the decoded background to free memory; onShow decodes it again.
     */
    public final void onHide() {
        background = null;
        System.gc();
    }

    /**
     * Same step as nextSeed but on randomSeed.
     */
    private static int nextRandom() {
        return Math.abs(randomSeed = randomSeed * 125 % 2796203) - 1;
    }

    /**
     * Animates count sparkles stored as five ints each: delay, phase, x, y and colour. A sparkle
     * waits out its delay, then its phase counts down from 16 and picks a shape that grows and
     * shrinks; below 0 it gets a new random delay, place and colour. An all-zero array, as
     * clearCache leaves it, restarts every sparkle at once.
     */
    public static final void drawSparkles(Graphics graphics, int state[], int count, boolean hasColor, int x0, int y0, int w, int h) {
        for (int i = 0; i < count; i++) {
            int idx = i * 5;
            // Once the delay runs out it stays negative and keeps falling, so the phase is counted
            // down on every later frame.
            if (--state[idx] >= 0) {
                continue;
            }
            int phase = --state[idx + 1];
            if (phase < 0) {
                state[idx] = nextRandom() % 20;
                state[idx + 1] = 16;
                // The new position is drawn inside the given area with margins left for the
                // largest shape.
                state[idx + 2] = nextRandom() % (w - 7) + x0 + 3;
                state[idx + 3] = nextRandom() % (h - 5) + y0 + 2;
                // Colour 1-6 in colour mode, else 7; bits 2, 1 and 0 turn red, green and blue
                // fully on, so 7 is white.
                state[idx + 4] = !hasColor ? 7 : nextRandom() % 6 + 1;
                continue;
            }
            int px = state[idx + 2];
            int py = state[idx + 3];
            int clr = state[idx + 4];
            graphics.setColor((clr >> 2 & 1) * 255, (clr >> 1 & 1) * 255, (clr & 1) * 255);
            // phase / 2 picks the shape: 7 and 6 small cross, 5 medium, 4 and 3 large, 2 medium, 1
            // small, 0 nothing; e.g. phase 15 gives the small cross.
            switch (phase >> 1) {
                default:
                    break;
                case 1:
                case 6:
                case 7:
                    graphics.fillRect(px, py + 1, 3, 1);
                    graphics.fillRect(px + 1, py, 1, 3);
                    break;
                case 2:
                case 5:
                    graphics.fillRect(px - 1, py + 1, 5, 1);
                    graphics.fillRect(px + 1, py - 1, 1, 5);
                    break;
                case 3:
                case 4:
                    graphics.fillRect(px - 2, py + 1, 7, 1);
                    graphics.fillRect(px + 1, py - 1, 1, 5);
                    graphics.fillRect(px, py, 3, 3);
                    break;
            }
        }

    }

    /**
     * Sets the flags that make drawFrame hand over to the gallery screen with the menu shown, and
     * prepares that screen.
     */
    public final void openGallery() {
        galleryRequested = App.menuShown = true;
        SafeDialScreen.instance.prepare(true);
    }

    /**
     * The stock shows a card back while it has cards. When empty it shows refillIcon if a pass is
     * left and waste cards remain (or during an animation), otherwise emptyIcon.
     */
    private void drawStock(boolean toCanvas) {
        // The stock slot is cleared to the background before redrawing.
        screenGraphics.setClip(1, 1, 16, 22);
        screenGraphics.drawImage(background, 0, 0, 0);
        screenGraphics.setClip(0, 0, 128, 160);
        int stockCount;
        if ((stockCount = pileCounts[7]) > 0) {
            drawCard(screenGraphics, 1, 1, false, false, 0);
        } else if (passesLeft > 0 && (animating || stockCount + pileCounts[8] > 0)) {
            screenGraphics.drawImage(refillIcon, 3, 6, 0);
        } else {
            screenGraphics.drawImage(emptyIcon, 4, 5, 0);
        }
        if (toCanvas) {
            canvasGraphics.setClip(1, 1, 16, 22);
            canvasGraphics.drawImage(screenImage, 0, 0, 0);
            App.clipScreen(canvasGraphics);
        }
    }

    /**
     * Tries to start moving one card to a foundation: the card in hand if exactly one is held,
     * else the top of currentPile when it is a column or the waste with a face-up card. Returns
     * false if no card qualifies or no foundation accepts it; on success beginMove scripts the
     * move with the cursor returning to currentPile.
     */
    private boolean autoMoveOne() {
        boolean moved = true;
        boolean inHand;
        if ((inHand = movingCount == 1) || movingCount == 0 && (currentPile < 7 || currentPile == 8) && pileFaceUp[currentPile] > 0) {
            // A card not yet in hand is lifted only so canStack can test it, then put back by
            // commitMove(currentPile), which records no undo and restores its face-up count.
            if (!inHand) {
                moveCards(selectedPile = currentPile, 1);
            }
            int j;
            // Foundations are tried from 9 upward and the first that accepts is used.
            for (j = 9; j < 13 && !canStack(j); j++) {
            }
            if (!inHand) {
                commitMove(currentPile);
            }
            if (j < 13) {
                // topIndex and moveCount describe the single card for the scripted lift in
                // stepMove.
                int i = pileCounts[selectedPile];
                moveCount = 1;
                topIndex = i - 1;
                beginMove(selectedPile, j, currentPile);
            } else {
                moved = false;
            }
        } else {
            moved = false;
        }
        return moved;
    }

    // Finds the PNG palette chunk, darkens its colours and rewrites the chunk CRC
    public static final void darkenPalette(byte data[], int level) {
        int pos = 0, matched = 0;
        byte[] ref = new byte[]{80, 76, 84, 69};
        while (pos < data.length) {
            if (data[pos++] == ref[matched]) {
                ++matched;
            } else {
                matched = 0;
            }
            if (matched >= 4) {
                break;
            }
        }
        // pos now points at the first palette byte; the chunk length is read from the two low
        // bytes of the big-endian length just before the type.
        if (pos < data.length) {
            int s = ((data[pos - 5] & 0xFF) + ((data[pos - 6] & 0xFF) << 8));
            int i = pos - 1, t = pos - 4;
            // Each palette byte is scaled by (256 - 17 * level) / 256, e.g. level 5 turns 255 into
            // 255 * 171 >> 8 = 170.
            while (s-- > 0) {
                i++;
                data[i] = (byte) (((data[i] & 0xFF) * (256 - level * 17)) >> 8);
            }
            i++;

            // PNG's chunk CRC covers the type and data bytes, from t to the end of the palette,
            // and is stored big-endian right after them, so it must be recomputed once the palette
            // changes.
            long crc = crc32(data, t, i - t);
            data[i] = (byte) ((crc >> 24) & 0xFF);
            i++;
            data[i] = (byte) ((crc >> 16) & 0xFF);
            i++;
            data[i] = (byte) ((crc >> 8) & 0xFF);
            i++;
            data[i] = (byte) (crc & 0xFF);
        }
    }

    /**
     * CRC-32 lookup table for the reflected polynomial 0xEDB88320, built once when the class
     * loads.
     */
    public static long crcTable[] = new long[256];

    static {
        for (int n = 0; n < 256; n++) {
            long c = n, k = 8;
            do {
                c = ((c & 1) != 0) ? (0xEDB88320L ^ (c >> 1)) : (c >> 1);
            } while (--k > 0);
            crcTable[n] = c;
        }
    }

    /**
     * Table-driven CRC-32 with an all-ones start and a final inversion; masking with 0xFF after
     * the XOR removes the sign extension of negative bytes.
     */
    private static long crc32(byte[] buf, int off, int len) {
        int end = off + len;
        long crc = 0xFFFFFFFFL;
        for (int i = off; i < end; i++) {
            crc = crcTable[(int)(crc ^ buf[i]) & 0xFF] ^ (crc >> 8);
        }
        return (crc ^ 0xFFFFFFFFL);
    }

    /**
     * Stream read by the constructor and loadImage; readBuffer is only held while an image is
     * decoded.
     */
    public static DataInputStream input;
    public static byte readBuffer[];
    /**
     * Frames for drawSparkleIcon: entries 0-4 are widths and entries 5-9 the matching heights
     * (frame + 5).
     */
    public static final int sparkleWidths[] = {
        37, 20, 23, 27, 19, 25, 19, 10, 8, 8
    };
    /**
     * Which of the 15 gradient strips drawSparkleIcon uses next.
     */
    public static int sparkleFrame;
    private static Image sparkleHoriz[] = new Image[15];
    private static Image sparkleVert[] = new Image[15];

    /**
     * Reads one image stored as an unsigned 16-bit length followed by that many bytes, advances
     * the loading progress and drops the buffer before returning.
     */
    public static final Image loadImage() throws Exception {
        input.readFully(readBuffer = new byte[input.readUnsignedShort()]);
        Image image = Image.createImage(readBuffer, 0, readBuffer.length);
        SafeDialScreen.advanceProgress();
        readBuffer = null;
        System.gc();
        return image;
    }

    /**
     * Builds 15 pairs of 64 px gradient strips, one horizontal and one vertical, which
     * drawSparkleIcon cycles through, so it must run before that method. Each pair starts 0x111111
     * higher than the previous one and drops 0x080318 per pixel, with the low byte forced to 0xFF.
     */
    public static final void initGradients() {
        for (int i = 15, x = 0; --i >= 0;) {
            Graphics graphics = (sparkleHoriz[i] = Image.createImage(64, 2)).getGraphics();
            Graphics vertGraphics = (sparkleVert[i] = Image.createImage(2, 64)).getGraphics();
            for (int clr = x += 0x111111, j = 64; --j >= 0;) {
                clr -= 0x080318;
                graphics.setColor(clr |= 0xFF);
                graphics.fillRect(j, 0, 1, 2);
                vertGraphics.setColor(clr);
                vertGraphics.fillRect(0, j, 2, 1);
            }
        }

    }

    /**
     * Draws a w x h outline, w = sparkleWidths[frame] and h = sparkleWidths[frame + 5], from four
     * 2 px strips clipped out of the current gradient; sparkleFrame advances once per call, so
     * repeated calls make the colours run. The bottom strip is drawn h px further left and the
     * right strip w px higher than their opposite edges.
     */
    public static final void drawSparkleIcon(Graphics graphics, int x, int y, int frame) {
        int w;
        int h;
        graphics.setClip(x + 1, y, w = sparkleWidths[frame], 2);
        graphics.drawImage(sparkleHoriz[sparkleFrame = ++sparkleFrame % 15], x, y, 0);
        graphics.setClip(x, y + 1, 2, h = sparkleWidths[frame + 5]);
        graphics.drawImage(sparkleVert[sparkleFrame], x, y, 0);
        graphics.setClip(x + 1, y + h, w, 2);
        graphics.drawImage(sparkleHoriz[sparkleFrame], x - h, y + h, 0);
        graphics.setClip(x + w, y + 1, 2, h);
        graphics.drawImage(sparkleVert[sparkleFrame], x + w, y - w, 0);
    }

    /**
     * Renders one frame: the menu overlay when menuOpen, otherwise the board with the animation
     * for App.screenState, the cursor arrow and the placement of the score bar; then it acts on
     * pending menu, gallery and quit requests and replays a buffered key.
     */
    public final void drawFrame() {
        if (menuOpen) {
            boolean showChoice = false;
            // slide runs 5 down to 0 while the menu opens and 2 up to 7 while it closes, so top =
            // 31 - 43 * slide / 5 goes from -12 to 31 opening and from 14 to -29 closing.
            int slide = !menuPending && !menuToGallery ? menuTimer : 5 - menuTimer + 2;
            super.canvasGraphics.drawImage(screenImage, 0, 0, 0);
            boolean fading;
            if (fading = menuTimer > 0) {
                if (menuToGallery || galleryUnderMenu) {
                    SafeDialScreen.instance.canvasGraphics = super.canvasGraphics;
                    SafeDialScreen.instance.drawFrame();
                }
                // When the closing slide ends: answer 1 leaves through App.showScreen(0), a
                // gallery request shows the gallery and remembers it lies over the menu, and
                // anything else redraws the board through setup.
                if (--menuTimer == 0 && (menuPending || menuToGallery)) {
                    menuPending = false;
                    if (menuChoice == 1) {
                        App.showScreen(0);
                    } else if (galleryUnderMenu = menuToGallery) {
                        menuToGallery = false;
                        SafeDialScreen.instance.show();
                    } else {
                        setup(menuChoice == 1);
                        super.canvasGraphics.drawImage(screenImage, 0, 0, 0);
                    }
                }
            }
            int top = 31 - 43 * slide / 5;
            super.canvasGraphics.drawImage(menuPanel, 2, top - 31, 0);
            super.canvasGraphics.drawImage(labelBackdrop, 23, top, 0);
            if (menuAnimTimer > 0) {
                menuAnimTimer--;
            }
            // Labels scroll 8 px over three frames, up when the cursor moved one step forward
            // modulo 4 and down otherwise; the old label is drawn 8 px beyond the new one so both
            // slide together.
            int scroll = ((menuCursor - menuLastCursor + 4) % 4 == 1 ? 8 : -8) * menuAnimTimer / 3;
            labelGraphics.setClip(0, 0, 79, 8);
            labelGraphics.drawImage(labelBackdrop, -3, -2, 0);
            int labelX;
            int oldY;
            // Each label is centred in the 79 px strip, and its source x in menuLabels is
            // labelWidths[cursor + 5].
            labelGraphics.setClip(labelX = (79 - labelWidths[menuLastCursor]) / 2, oldY = scroll + (scroll > 0 ? -8 : 8), labelWidths[menuLastCursor], 6);
            labelGraphics.drawImage(menuLabels, labelX - labelWidths[menuLastCursor + 5], oldY, 0);
            labelGraphics.setClip(labelX = (79 - labelWidths[menuCursor]) / 2, scroll, labelWidths[menuCursor], 6);
            labelGraphics.drawImage(menuLabels, labelX - labelWidths[menuCursor + 5], scroll, 0);
            super.canvasGraphics.drawImage(labelImage, 26, 2 + top, 0);
            if (!fading) {
                // Outside a slide the sparkle outline frames the item at 15 + 25 * cursor, or item
                // 2 while the confirmation is showing.
                drawSparkleIcon(super.canvasGraphics, 15 + ((showChoice = menuChoice > 0) ? 2 : menuCursor) * 25, 7, 1);
            }
            // Saving and restoring sparkleFrame keeps this second outline from speeding up the
            // shared colour cycle.
            if (showChoice && menuAnimTimer == 0) {
                int frame = sparkleFrame;
                boolean yes;
                drawSparkleIcon(super.canvasGraphics, labelX + ((yes = menuChoice == 1) ? 23 : 55), 31, yes ? 3 : 4);
                sparkleFrame = frame;
            }
        }
        Graphics graphics = super.canvasGraphics;
        boolean scoreDue = true;
        if (!menuOpen) {
            drewCard = false;
            // Kept to detect a tier change during this frame.
            int oldTier = bestTier;
            if (menuRequested || galleryRequested) {
                // While the menu or the gallery is opening, the frame is drawn into the screen
                // image and dimmed below.
                super.canvasGraphics = screenGraphics;
            }
            // While gameWon is set and App.optionsConfirmed is false, the board gets sparkles and
            // the 73x26 banner from rgbBuffer at y 67, swaying only when drawn to the canvas.
            if (gameWon && !App.optionsConfirmed) {
                autoMode = false;
                boolean intoScreen;
                if (!(intoScreen = menuRequested || galleryRequested)) {
                    App.playTrack(9);
                    super.canvasGraphics.drawImage(screenImage, 0, 0, 0);
                    drawSparkles(super.canvasGraphics, SafeDialScreen.scratch, 16, true, 0, 0, 128, 160);
                }
                // swayPhase sets the swing: phase 0 walks swayTable forward with +, 1 backward
                // with -, 2 forward with -, 3 backward with +, so the banner arrives from +180,
                // swings out to -180 and back, e.g. phase 1 at originX 0 gives -swayTable[25] = 0.
                super.canvasGraphics.drawRGB(rgbBuffer, 0, 73, 27 + (intoScreen ? 0 : ((swayPhase + 1 & 2) == 0 ? 1 : -1) * swayTable[((swayPhase & 1) == 0 ? originX : swayTable.length - 1 - originX)]), 67, 73, 26, true);
                // originX counts frames through the table here, and wrapping moves on to the next
                // phase.
                if (++originX >= swayTable.length) {
                    originX = 0;
                    swayPhase++;
                }
            } else {
                // autoMode keeps starting foundation moves while idle, trying columns in turn from
                // currentPile until autoMoveOne succeeds.
                if (autoMode && App.screenState == 1) {
                    while (!autoMoveOne()) {
                        currentPile = (currentPile + 1) % 7;
                    }
                }
                super.canvasGraphics.drawImage(screenImage, 0, 0, 0);
                switch (App.screenState) {
                    case 0:
                        drawBackground();
                        App.nextScreen();
                        break;

                    case 2:
                        drawMoving();
                        break;

                    case 3:
                    case 5:
                    case 6:
                        slideWaste();
                        break;

                    case 4:
                    case 10:
                    case 11:
                        // Undoing a turned card (kind 3) plays the flip backwards over five frames
                        // and ends by painting a face-down card where the flip stopped.
                        if (replaying && moveKind == 3) {
                            int step = 5 - ++originX;
                            int hidden;
                            drawFlip(2 + 18 * currentPile, 28 + Math.max(hidden = pileCounts[currentPile] - 2, 0) * 3 + ((topIndex = pileCounts[currentPile] - 1) > 0 ? 3 : 0) + (hidden >= 0 ? 2 * step / 5 : 0), step, 5, true);
                            if (step == 0) {
                                drawCard(screenGraphics, targetX, targetY, false, false, 0);
                                resetTurn();
                                App.showScreen(1);
                            }
                            break;
                        }
                        // The score is drawn first so the animated card lands on top of it; scoreDue
                        // prevents a second draw.
                        drawScore(graphics);
                        scoreDue = false;
                        animateMove();
                        break;

                    case 7:
                        slideToTarget();
                        break;

                    case 8:
                        finishSlide();
                        break;

                    case 9: {
                        // Turning a face-down card: originX counts 1 to 5, and the card drops by
                        // up to 2 px for the gap that precedes the first face-up card.
                        originX++;
                        int hidden;
                        drawFlip(2 + 18 * currentPile, 28 + Math.max(hidden = pileCounts[currentPile] - 2, 0) * 3 + ((topIndex = pileCounts[currentPile] - 1) > 0 ? 3 : 0) + (hidden >= 0 ? 2 * originX / 5 : 0), originX, 5, true);
                        if (originX == 5) {
                            App.showScreen(1);
                        }
                        break;
                    }

                    case 12:
                        // stepMove has already advanced moveMode, so 1 is the lift, 2 the slide to
                        // destPile and 3 the drop.
                        switch (moveMode) {
                            case 1:
                                slideWaste();
                                break;

                            case 2:
                                slideToTarget();
                                // slideToTarget counts originX down to 0, which ends the slide.
                                if (originX == 0) {
                                    App.nextScreen();
                                }
                                break;

                            case 3:
                                finishSlide();
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                int prevX = drawnX;
                int prevY = drawnY;
                // A new pile under the cursor, or a changed waste fan, starts a four-frame glide,
                // but only while the arrow is showing.
                if (lastPile != currentPile || currentPile == 8 && lastCount != pileFaceUp[8]) {
                    lastPile = currentPile;
                    flashTimer = arrowOffset <= 0 ? 0 : 4;
                    lastCount = pileFaceUp[8];
                }
                frameCounter++;
                if (flashTimer > 0) {
                    flashTimer--;
                }
                // arrowOffset falls while a selection or animation is drawn and rises otherwise,
                // kept within -1 to 2; -1 hides the arrow and 0-2 pick its frame.
                arrowOffset = Math.min(Math.max(arrowOffset += drewCard || animating ? -1 : 1, -1), 2);
                if (arrowOffset >= 0) {
                    // The arrow glides from its last spot toward 7 px below the pile's top card
                    // (capped at y 155) by (4 - flashTimer) / 4 of the distance, and bobs 0-3 px
                    // with frameCounter / 2 % 6.
                    super.canvasGraphics.drawImage(pileCursors[arrowOffset], drawnX = prevX + ((1 + (currentPile < 7 ? 2 + currentPile * 18 : wastePileX[currentPile - 7] + Math.max(pileFaceUp[currentPile] - 1, 0) * 8)) - prevX) * (4 - flashTimer) / 4, drawnY = prevY + ((Math.min(7 + (currentPile < 7 ? 28 + (pileCounts[currentPile] <= 0 ? 0 : (pileCounts[currentPile] - 1) * 3 + (pileFaceUp[currentPile] <= 0 ? 0 : (pileFaceUp[currentPile] - 1) * 5 + (pileCounts[currentPile] != pileFaceUp[currentPile] ? 2 : 0))) : 1), 155) + Math.abs(frameCounter / 2 % 6 - 3)) - prevY) * (4 - flashTimer) / 4, 0);
                }
                if (!menuOpen && !menuRequested) {
                    // Choose which three tableau columns to scroll into view so the tallest pile fits
                    int room[] = new int[7];
                    int sum = 0;
                    int best = Integer.MIN_VALUE;
                    int bestStart = 0;
                    for (int pile = 0; pile < 7; pile++) {
                        int count = pileCounts[pile];
                        int faceUp = pileFaceUp[pile];
                        // free is the room between a column's bottom card and the score bar at y
                        // 149, less the height of cards lifted from it; e.g. 10 cards with 4 face
                        // up leave 149 - (30 + 20 + 2 + 42) = 55.
                        int free = 149 - (count * 3 + faceUp * 5 + (count != faceUp && faceUp > 0 ? 2 : 0) + 22 - 8 + 28) - (movingCount > 0 && movingFrom < 7 && pile == selectedPile ? movingCount * 8 + 3 : 0);
                        if (free < 0) {
                            // An overlap is weighted by 100, or by 10000 for the column being
                            // worked on or while cards are held, so the bar avoids covering it.
                            free *= 100 * ((App.screenState != 1 && App.screenState != 2 || pile != currentPile) && movingCount <= 0 ? 1 : 100);
                        }
                        room[pile] = free;
                        if (pile < 3) {
                            sum += free;
                        }
                    }
                    boolean moveBar = true;
                    // Slides a three-column window across the seven columns: the bar stays if its
                    // current window sums to 0 or more, otherwise it moves to the window with the
                    // largest sum.
                    for (int end = 3; end < 8; end++) {
                        if (end == cursorPile + 3 && sum >= 0) {
                            moveBar = false;
                            break;
                        }
                        if (sum > best) {
                            best = sum;
                            bestStart = end - 3;
                        }
                        if (end < 7) {
                            // The sum drops the column leaving the window and adds the one
                            // entering it.
                            sum -= room[end - 3] - room[end];
                        }
                    }
                    if (moveBar) {
                        cursorPile = bestStart;
                    }
                }
            }
            // A tier change starts 24 frames of blinking digits in drawScore.
            if (oldTier != bestTier) {
                messageTimer = 24;
            }
        }
        if (scoreDue) {
            drawScore(graphics);
        }
        if (menuRequested || galleryRequested) {
            // Dims the board to half brightness in two 128x80 bands, needing half a full-screen
            // buffer; masking with 0xfefefe before the shift keeps each channel's low bit from
            // spilling into the next, and drawRGB without alpha draws the result opaque.
            int dimmed[] = new int[10240];
            for (int band = -1; ++band < 2;) {
                screenImage.getRGB(dimmed, 0, 128, 0, band * 80, 128, 80);
                for (int p = 10240; --p >= 0;) {
                    dimmed[p] = (dimmed[p] & 0xfefefe) >> 1;
                }
                super.canvasGraphics.drawRGB(dimmed, 0, 128, 0, band * 80, 128, 80, false);
            }

        }
        if (galleryRequested) {
            // When App.menuShown is false the menu is requested again and marked as lying under
            // the gallery.
            galleryUnderMenu = menuRequested = !App.menuShown;
            super.canvasGraphics = graphics;
            graphics.drawImage(screenImage, 0, 0, 0);
            SafeDialScreen.instance.prepare(App.menuShown);
            SafeDialScreen.instance.show();
            if (App.menuShown) {
                SafeDialScreen.instance.canvasGraphics = super.canvasGraphics;
                SafeDialScreen.instance.drawFrame();
            } else {
                drawScore(super.canvasGraphics);
            }
        }
        if (menuRequested) {
            menuOpen = true;
            menuRequested = menuToGallery = menuPending = false;
            menuCursor = menuLastCursor = menuAnimTimer = menuChoice = 0;
            menuTimer = 5;
        }
        if (quitRequested) {
            menuOpen = false;
            App.instance.showMainMenu();
        }
        // A key buffered during a lift is replayed once the state accepts input again: idle (1) or
        // choosing a target (7).
        if (pendingKey != 0) {
            switch (App.screenState) {
                case 1:
                case 7:
                    onKey(pendingKey, MainCanvas.instance.getGameAction(pendingKey));
                    pendingKey = 0;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Renders the digits only when the score changed or a tier blink is running, then eases the
     * bar toward column cursorPile and draws it at y 149.
     */
    public final void drawScore(Graphics graphics) {
        if (displayedScore != score || messageTimer > 0) {
            // Digit rows are 6 px: rows 0 and 1 alternate every 4 frames during a tier blink, and
            // row 2 is used for a negative score.
            int row = (score >= 0 ? messageTimer-- % 8 < 4 ? 0 : 1 : 2) * -6;
            scoreGraphics.setClip(0, 0, 39, 6);
            scoreGraphics.drawImage(scoreBar, -3, -4, 0);
            StringBuffer digits = new StringBuffer((displayedScore = score) + "");
            int length = digits.length();
            int min = Math.max(length - 5, 0);
            // Up to five characters, right-aligned from x 32 leftward in 8 px steps; each glyph is
            // 7 px wide at 7 * digit, and the minus sign, negative after subtracting '0', uses x
            // 70.
            for (int k = 32; --length >= min; k -= 8) {
                int glyph;
                if ((glyph = 7 * (digits.charAt(length) - '0')) < 0) {
                    glyph = 70;
                }
                scoreGraphics.setClip(k, 0, 7, 6);
                scoreGraphics.drawImage(digitSheet, k - glyph, row, 0);
            }
        }
        int j;
        // The bar moves a fifth of the remaining distance per frame, and when integer division
        // stalls it, it steps 1 px, e.g. from 20 toward 23 it goes 21, 22, 23.
        scrollPos += ((j = 5 + cursorPile * 18) - scrollPos) / 5;
        if (scrollPos == scrollX && scrollPos != j) {
            scrollPos += scrollPos < j ? 1 : -1;
        }
        App.clipScreen(graphics);
        graphics.drawImage(scoreBar, scrollX = scrollPos, 149, 0);
        graphics.drawImage(scoreBarEnd, scrollX + 3, 153, 0);
    }

    /**
     * Prepares a stock/waste animation: a positive count deals that many cards from stock to
     * waste, a negative one returns that many from waste to stock, over duration frames. Clearing
     * moveActive makes commitMove start a new record for this run, and for a fresh draw moveSpan
     * is the current fan size.
     */
    private void startMove(int count, int span, int duration) {
        moveActive = false;
        animating = true;
        moveTotal = Math.abs(count);
        moveSpan = span;
        originX = 0;
        if ((dragging = count > 0) && !replaying) {
            moveSpan = pileFaceUp[8];
        }
        moveDuration = duration;
        // -1 means no card has started yet.
        moveStep = -1;
    }

    /**
     * Zeroes the shared sparkle state so every sparkle restarts, and resets the banner sway.
     */
    private void clearCache() {
        for (int i = SafeDialScreen.scratch.length; --i >= 0;) {
            SafeDialScreen.scratch[i] = 0;
        }
        swayPhase = 0;
        originX = 0;
    }

    /**
     * Runs one frame of a startMove animation. originX enters as the frame count; i = frame *
     * moveTotal / moveDuration is how many cards should have started, and the loop commits the
     * card in flight and lifts the next until moveStep catches up, e.g. 3 cards over 9 frames
     * start at frames 0, 3 and 6 and finish at frame 9.
     */
    private void animateMove() {
        int offset = originX;
        int i = (originX * moveTotal) / moveDuration;
        // i == moveTotal keeps the loop going so the last card is committed before the break;
        // setting originX to moveDuration therefore finishes every card at once.
        while (moveStep != i || i == moveTotal) {
            if (++moveStep > 0) {
                commitMove(dragging ? 8 : 7);
                if (dragging) {
                    drawSlot(screenGraphics, 20 + wasteOffset, 1);
                } else {
                    drawCard(screenGraphics, 1, 1, false, false, 0);
                }
            }
            if (moveStep >= moveTotal) {
                break;
            }
            // Dealing: the top stock card is drawn face up on the stock and lifted; wasteOffset is
            // where it lands in the fan, 8 px per card, e.g. the third card of a fresh draw at 16.
            if (dragging) {
                currentPile = 7;
                int stockCount = pileCounts[7];
                moveCount = 1;
                drawCard(screenGraphics, 1, 1, true, false, tableau[7][topIndex = stockCount - 1]);
                selectPile(false);
                wasteOffset = (replaying ? Math.max(0, moveSpan + moveStep - moveTotal) : moveStep) * 8;
                continue;
            }
            // Returning: the top waste card is lifted.
            selectWaste(false);
        }
        // originX becomes the flight progress of the current card, 0 to 1000, e.g. frame 1 of 3
        // cards over 9 frames gives 333; returns run it backwards from 1000.
        originX = ++offset * moveTotal * 1000 / moveDuration % 1001;
        if (!dragging) {
            originX = 1000 - originX;
        }
        // When more than one card is fanned, the fan is redrawn with spacing 8 - 8 * progress /
        // 1000 px while the first dealt card leaves or the last returned card arrives.
        if ((!replaying || !dragging) && moveSpan > 1 && (dragging && moveStep == 0 || !dragging && moveStep == moveTotal - 1)) {
            screenGraphics.setClip(20, 1, 16 + (levelRules[levelIndex][0] - 1) * 8, 22);
            screenGraphics.drawImage(background, 0, 0, 0);
            screenGraphics.setClip(0, 0, 128, 160);
            for (int k = 0; k < moveSpan; k++) {
                drawCard(screenGraphics, 20 + (8 - originX * 8 / 1000) * k, 1, true, false, tableau[8][pileCounts[8] - (dragging ? 1 : 0) - moveSpan + k]);
            }

        }
        // The whole stock and waste area, 51 px wide, is copied to the canvas every frame.
        canvasGraphics.setClip(1, 1, 51, 22);
        canvasGraphics.drawImage(screenImage, 0, 0, 0);
        App.clipScreen(canvasGraphics);
        if (i < moveTotal) {
            App.playTrack(6);
            // The flying card moves from x 1 to 20 + wasteOffset while turning, then originX goes
            // back to the frame counter, already advanced above.
            drawFlip(1 + ((20 + wasteOffset - 1) * originX) / 1000, 1, originX * 100 / 1000, 100, false);
            originX = offset;
            return;
        }
        App.stopMusic();
        // At the end the cursor sits on the stock unless it is empty with no passes left.
        currentPile = pileCounts[7] <= 0 && passesLeft <= 0 ? 8 : 7;
        animating = false;
        if (replaying) {
            resetTurn();
        }
        App.showScreen(1);
    }

    /**
     * Handles a key press, with action as the MIDP game action (1 up, 6 down, 2 left, 5 right, 8
     * fire). Input is ignored while the menu or gallery is opening or closing or a quit is
     * pending; otherwise the menu, then global keys, then the handler for App.screenState decide.
     * stepMove passes key 0 with an action to steer the cursor.
     */
    public final void onKey(int key, int action) {
        if (quitRequested) {
            return;
        }
        if (menuPending) {
            return;
        }
        if (menuRequested) {
            return;
        }
        if (menuToGallery) {
            return;
        }
        if (galleryRequested) {
            return;
        }
        // Star key: opens the gallery, from the menu or over the board. A running
        // animation jumps to its end so its state can finish.
        if (key == Canvas.KEY_STAR) {
            if (menuOpen) {
                App.stopMusic();
                SafeDialScreen.instance.prepare(false);
                menuToGallery = true;
                menuTimer = 5;
                return;
            }
            App.stopMusic();
            galleryRequested = true;
            if (animating) {
                originX = moveDuration;
            }
            return;
        }
        // In autoMode any real key repeats autoMoveOne and commitMove on its destination until
        // gameWon, then restarts the sparkles and redraws the board.
        if (autoMode && key != 0) {
            for (; !gameWon; commitMove(destPile)) {
                for (; !autoMoveOne(); currentPile = (currentPile + 1) % 7) {
                }
            }

            clearCache();
            setup(false);
            return;
        }
        int delta = 0;
        boolean onBadge = menuChoice > 0;
        if (menuOpen) {
            // Key -11 acts as a back key: in the confirmation it picks answer 2, which cancels; on
            // item 3 it quits; otherwise delta = 3 - cursor moves the cursor to item 3.
            if (key == -11) {
                action = 0;
                if (onBadge) {
                    action = 8;
                    menuChoice = 2;
                } else {
                    if (menuCursor == 3) {
                        quitRequested = true;
                        return;
                    }
                    delta = 3 - menuCursor;
                }
            }
            if (onBadge) {
                switch (action) {
                    case 2:
                    case 5:
                        App.playTrack(8);
                        // Left or right toggles the answer: (1 & 1) + 1 = 2 and (2 & 1) + 1 = 1.
                        menuChoice = (menuChoice & 1) + 1;
                        break;

                    case 8:
                        // Answer 1 closes the menu and leaves through App.showScreen(0); answer 2
                        // cancels, and delta -2 takes the cursor from label 4 back to item 2.
                        if (menuChoice == 1) {
                            menuPending = true;
                            menuTimer = 5;
                            break;
                        }
                        menuChoice = 0;
                        delta = -2;
                        App.playTrack(0);
                        break;

                    default:
                        break;
                }
            } else {
                switch (action) {
                    case 2:
                        // Left adds 3, one step back modulo 4.
                        delta = 3;
                        break;

                    case 5:
                        delta = 1;
                        break;

                    case 8:
                        menuAnimTimer = 0;
                        switch (menuCursor) {
                            case 0:
                                menuPending = true;
                                menuTimer = 5;
                                // Item 0 closes the menu; after a win it leaves the same way as
                                // answer 1.
                                if (gameWon) {
                                    menuChoice = 1;
                                }
                                break;

                            case 1:
                                SafeDialScreen.instance.prepare(false);
                                menuToGallery = true;
                                menuTimer = 5;
                                break;

                            case 2:
                                // Item 2 opens the confirmation with answer 2 preselected and the
                                // cursor on label 4.
                                menuChoice = 2;
                                delta = 2;
                                App.playTrack(0);
                                break;

                            case 3:
                                quitRequested = true;
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
            }
            if (delta != 0) {
                if (action != 8) {
                    App.playTrack(8);
                }
                menuLastCursor = menuCursor;
                // The cursor wraps within items 0-3, and shows label 4 while a confirmation is
                // open.
                menuCursor = menuChoice == 0 ? (menuCursor + delta) % 4 : 4;
                menuAnimTimer = 3;
            }
            return;
        }
        // After a win any key, and key -11 at any time, opens the menu; a running animation jumps
        // to its end.
        if (gameWon && key != 0 || key == -11) {
            App.playTrack(0);
            menuRequested = true;
            galleryUnderMenu = false;
            if (animating) {
                originX = moveDuration;
            }
            return;
        }
        int prevPile = currentPile;
        boolean toFoundation = false;
        // Key 1 sends the held card or the top card to a foundation when one accepts it, with a
        // sound for success or failure.
        if (key == Canvas.KEY_NUM1 && (App.screenState == 1 || App.screenState == 7)) {
            App.playTrack(autoMoveOne() ? 4 : 2);
            return;
        }
        switch (App.screenState) {
            case 1:
                // Key 7 turns on autoMode only when stock and waste are empty and every column is
                // fully face up; otherwise it plays the error sound.
                if (key == Canvas.KEY_NUM7) {
                    if (pileCounts[8] + pileCounts[7] == 0) {
                        int pile;
                        for (pile = 6; pile >= 0 && pileCounts[pile] == pileFaceUp[pile]; pile--) {
                        }
                        if (pile < 0) {
                            autoMode = true;
                            return;
                        }
                    }
                    App.playTrack(2);
                    return;
                }
                if (key == Canvas.KEY_NUM3) {
                    App.showScreen(11);
                    return;
                }
                pick: switch (action) {
                    // Up from a column remembers it in lastWaste and jumps to the top-row pile in
                    // lastTableau, falling back to whichever of stock or waste has cards, e.g.
                    // lastTableau 7 with an empty stock but waste cards goes to 8.
                    case 1:
                        if (currentPile < 7) {
                            lastWaste = currentPile;
                            currentPile = lastTableau;
                            boolean hasStock = pileCounts[7] > 0;
                            boolean hasWaste = pileCounts[8] > 0;
                            switch (lastTableau) {
                                case 7:
                                    if (hasStock) {
                                        break pick;
                                    }
                                    if (hasWaste) {
                                        currentPile++;
                                        break pick;
                                    }
                                    // fall through
                                case 8:
                                    if (hasWaste) {
                                        break pick;
                                    }
                                    if (hasStock) {
                                        currentPile--;
                                        break pick;
                                    }
                                    break;

                                default:
                                    break;
                            }
                            if (hasStock) {
                                currentPile = 7;
                                break;
                            }
                            if (hasWaste) {
                                currentPile = 8;
                                break;
                            }
                            // With stock and waste both empty the search below starts at
                            // lastTableau when it is a foundation, else at foundation 9.
                            delta = 1;
                            if (--currentPile < 9) {
                                currentPile = 8;
                            }
                        }
                        break;

                    case 2:
                        delta = -1;
                        break;

                    case 5:
                        delta = 1;
                        break;

                    case 6:
                        // Down from the top row remembers the pile and searches the columns
                        // starting at lastWaste, the column last left.
                        if (currentPile >= 7) {
                            lastTableau = currentPile;
                            delta = 1;
                            currentPile = lastWaste - 1;
                        }
                        break;

                    case 8:
                        // Fire on a column preselects its top face-up card, going straight to
                        // lifting (6) when only one is face up, else to choosing a run (2), or
                        // turns a face-down top card (9); on the stock it draws (4) or refills
                        // from the waste while passes remain (10); the waste lifts (5) and a
                        // foundation lifts (3).
                        if (currentPile < 7 && pileCounts[currentPile] > 0) {
                            if (pileFaceUp[currentPile] > 0) {
                                blinkPhase = 0;
                                topIndex = pileCounts[currentPile];
                                moveCount = 1;
                                topIndex--;
                                App.showScreen(pileFaceUp[currentPile] == 1 ? 6 : 2);
                            } else {
                                App.playTrack(5);
                                App.showScreen(9);
                            }
                        } else if (currentPile == 7) {
                            if (pileCounts[7] > 0) {
                                App.showScreen(4);
                            } else if (pileCounts[8] > 0 && passesLeft > 0) {
                                App.showScreen(10);
                            }
                        } else if (currentPile == 8 && pileCounts[8] > 0) {
                            App.showScreen(5);
                        } else if (pileCounts[currentPile] > 0) {
                            App.showScreen(3);
                        }
                        break;

                    default:
                        break;
                }
                // Moves to the next pile with cards in the cursor's row, wrapping columns 0-6
                // modulo 7 and the top row 7-12 modulo 6; an empty stock still counts while it can
                // be refilled. E.g. right from column 6 goes to 0; if every try fails the cursor
                // stays put.
                if (delta != 0) {
                    int span;
                    int base;
                    if (currentPile < 7) {
                        span = 8;
                        base = 0;
                    } else {
                        span = 7;
                        base = 7;
                    }
                    int modulus = span - 1;
                    int tries = span;
                    boolean canRedeal = passesLeft > 0 && pileCounts[7] + pileCounts[8] > 0;
                    while (--tries >= 0 && pileCounts[currentPile = (currentPile - base + delta + modulus) % modulus + base] == 0 && (currentPile != 7 || !canRedeal)) {
                    }
                    if (tries < 0) {
                        currentPile = prevPile;
                        return;
                    }
                }
                break;

            case 2: {
                // Key 3 leaves run selection without moving anything.
                if (key == Canvas.KEY_NUM3) {
                    App.showScreen(1);
                    return;
                }
                selectedPile = currentPile;
                int count;
                int faceUp;
                int hidden = (count = pileCounts[currentPile]) - (faceUp = pileFaceUp[currentPile]);
                int step = 0;
                switch (action) {
                    case 1:
                        // Up adds faceUp - 1, which is one card further up modulo the face-up
                        // cards.
                        step = faceUp - 1;
                        break;

                    case 2:
                        delta = -1;
                        break;

                    case 5:
                        delta = 1;
                        break;

                    case 6:
                        step = 1;
                        break;

                    case 8:
                        App.showScreen(6);
                        break;

                    default:
                        break;
                }
                if (needsRedraw = step != 0) {
                    // topIndex cycles through the face-up cards and moveCount is every card from
                    // it to the top, e.g. 7 cards with 4 face up: up from the top (6) gives 5 and
                    // 2 cards, and up from 3 wraps back to 6.
                    moveCount = count - (topIndex = (topIndex - hidden + step) % faceUp + hidden);
                    return;
                }
                if (needsRedraw = delta != 0) {
                    // Left and right jump to the next column with face-up cards, selecting its top
                    // card.
                    int tries = 8;
                    while (--tries >= 0 && pileFaceUp[selectedPile = (selectedPile + delta + 7) % 7] == 0) {
                    }
                    if (tries >= 0) {
                        int n = pileCounts[currentPile = selectedPile];
                        moveCount = 1;
                        topIndex = n - 1;
                        return;
                    }
                }
                break;
            }

            case 3:
            case 5:
            case 6:
            case 8:
                // During a lift, direction keys are buffered for drawFrame to replay when the lift
                // ends.
                switch (action) {
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                        pendingKey = key;
                        break;

                    default:
                        break;
                }
                break;

            case 7:
                lastSelected = selectedPile;
                // Key 3 sends the held cards back to the pile they came from.
                if (key == Canvas.KEY_NUM3) {
                    App.playTrack(3);
                    beginMove(selectedPile, movingFrom, movingFrom);
                    return;
                }
                switch (action) {
                    case 1:
                        // Up from a column with a single held card aims at the foundations.
                        if (lastSelected < 7 && moveCount == 1) {
                            toFoundation = true;
                            originX = 3;
                        }
                        break;

                    case 2:
                        delta = -1;
                        break;

                    case 5:
                        delta = 1;
                        break;

                    case 6:
                        // Down from the top row aims at the columns, searched from lastWaste.
                        if (lastSelected >= 7) {
                            delta = 1;
                            selectedPile = lastWaste - 1;
                            originX = 3;
                        }
                        break;

                    case 8:
                        App.showScreen(8);
                        break;

                    default:
                        break;
                }
                if (lastSelected < 7) {
                    lastWaste = lastSelected;
                } else {
                    lastTableau = lastSelected;
                }
                if (delta != 0) {
                    originX = 3;
                    if (selectedPile < 7) {
                        int tries = 8;
                        // Skips empty columns unless it is the source column or the held card is a
                        // King, which may go on an empty one.
                        while (--tries >= 0 && pileCounts[selectedPile = (selectedPile + delta + 7) % 7] == 0 && movingFrom != selectedPile && movingCards[0] >> 2 != 12) {
                        }
                        if (tries < 0) {
                            selectedPile = lastSelected;
                        }
                    } else if (selectedPile == 8) {
                        toFoundation = true;
                    } else {
                        selectedPile = (selectedPile - 9 + delta + 4) % 4 + 9;
                    }
                }
                if (toFoundation) {
                    // Prefer a foundation of the same suit, otherwise the lowest empty one
                    int pile = 13;
                    int empty = 9;
                    // ((top ^ (card - 4)) & 3) == 0 means same suit, since subtracting 4 only
                    // lowers the rank; scanning down from 12 leaves empty at the lowest empty
                    // foundation, or 9 if none is empty.
                    while (--pile >= 9 && (pileCounts[pile] <= 0 || ((tableau[pile][pileCounts[pile] - 1] ^ movingCards[0] - 4) & 3) != 0)) {
                        if (pileCounts[pile] == 0) {
                            empty = pile;
                        }
                    }
                    selectedPile = pile >= 9 ? pile : empty;
                    return;
                }
                break;

            default:
                break;
        }
    }

    private void drawBackground() {
        canvasGraphics.drawImage(screenImage, 0, 0, 0);
    }

    /**
     * Draws a card at (x, y): face down is frame 6; face up is built from top edge, body and
     * bottom edge frames, with the rank top-left and suit top-right from the sheet's first 6 px
     * row and the suit bottom-left and rank bottom-right from its second row. With selected set it
     * uses the darkened frames and suitSheet and only the top glyphs. The clip is reset to 128x160
     * at the end.
     */
    private void drawCard(Graphics graphics, int x, int y, boolean faceUp, boolean selected, int card) {
        if (selected) {
            boolean black;
            // Bit 1 of the card: frames 7-9 when it is clear, 10-12 when it is set.
            int frame = (black = (card & 2) == 0) ? 7 : 10;
            graphics.drawImage(cardFrames[frame], x, y, 0);
            graphics.drawImage(cardFrames[++frame], x, y + 1, 0);
            graphics.drawImage(cardFrames[++frame], x, y + 21, 0);
            int suit;
            int w;
            graphics.setClip(14 - (w = cardWidths[suit = card & 3]) + x, 2 + y, w, 6);
            graphics.drawImage(suitSheet, 14 - cardOffsets[suit] - w + x, 2 + y, 0);
            int rank;
            graphics.setClip(2 + x, 2 + y, slotWidths[rank = card >> 2], 6);
            // Rank glyph source x is the colour strip start plus cardRowOffsets[rank], e.g. rank
            // 10 with bit 1 set at 25 + 41 = 66.
            graphics.drawImage(suitSheet, x + 2 - cardRowOffsets[rank] - (black ? narrowSlotOffset : wideSlotOffset), 2 + y, 0);
        } else if (faceUp) {
            int suit;
            boolean black;
            // Frames 0-2 when bit 1 is clear, 3-5 when it is set.
            int frame = (black = ((suit = card & 3) & 2) == 0) ? 0 : 3;
            graphics.drawImage(cardFrames[frame], x, y, 0);
            graphics.drawImage(cardFrames[++frame], x, y + 1, 0);
            graphics.drawImage(cardFrames[++frame], x, y + 21, 0);
            int w;
            graphics.setClip(14 - (w = cardWidths[suit]) + x, 2 + y, w, 6);
            graphics.drawImage(cardSheet, 14 - cardOffsets[suit] - w + x, 2 + y, 0);
            int rank;
            graphics.setClip(2 + x, 2 + y, slotWidths[rank = card >> 2], 6);
            graphics.drawImage(cardSheet, x + 2 - cardRowOffsets[rank] - (black ? narrowSlotOffset : wideSlotOffset), 2 + y, 0);
            graphics.setClip(2 + x, 14 + y, cardWidths[suit], 6);
            // The second glyph row lies 6 px lower in the sheet: drawing at y + 8 and clipping at
            // y + 14 reads sheet rows 6-11.
            graphics.drawImage(cardSheet, 2 + x - cardOffsets[suit], 8 + y, 0);
            int rw;
            graphics.setClip(14 - (rw = slotWidths[rank]) + x, 14 + y, rw, 6);
            graphics.drawImage(cardSheet, 14 - rw - cardRowOffsets[rank] + x - (black ? narrowSlotOffset : wideSlotOffset), 8 + y, 0);
        } else {
            graphics.drawImage(cardFrames[6], x, y, 0);
        }
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Animates the whole waste back to the stock over (n * 4) / 13 frames, at least 2, e.g. 24
     * cards in 7.
     */
    public final void returnWaste() {
        int i;
        startMove(-(i = pileCounts[8]), 0, Math.max((i * 4) / 13, 2));
    }

    /**
     * Animates a draw of the draw count or what is left of the stock: 4 frames for one card, else
     * 3 per card, e.g. 3 cards in 9.
     */
    public final void returnStock() {
        int i;
        startMove(i = Math.min(levelRules[levelIndex][0], pileCounts[7]), 0, i <= 1 ? 4 : 3 * i);
    }

    /**
     * Plays the single undo record backwards with replaying set: kind 0 moves the cards from
     * moveSource back to moveTarget, 1 returns drawn cards to the stock, 2 deals recycled cards
     * back to the waste, 3 turns a card face down again. Without a record it plays the error sound
     * and goes back to idle.
     */
    public final void finishMove() {
        if (moveActive) {
            moveActive = false;
            replaying = true;
            switch (moveKind) {
                case 0:
                    App.playTrack(3);
                    if (moveTarget == 8) {
                        // Cards returning to the waste land after the fan's current cards, or at
                        // its start when canRecycle was set.
                        wasteOffset = canRecycle ? 0 : pileFaceUp[8] * 8;
                    }
                    topIndex = pileCounts[moveSource];
                    moveCount = moveLength;
                    topIndex -= moveCount;
                    beginMove(moveSource, moveTarget, moveTarget);
                    break;

                case 1:
                    startMove(-moveLength, savedCount, moveLength <= 1 ? 4 : 3 * moveLength);
                    break;

                case 2:
                    startMove(moveLength, savedCount, Math.max((moveLength * 4) / 13, 2));
                    break;

                case 3:
                    currentPile = moveSource;
                    placeCard();
                    break;

                default:
                    break;
            }
            return;
        } else {
            App.playTrack(2);
            App.showScreen(1);
            return;
        }
    }

    /**
     * Advances a scripted move one step per call: moveMode is incremented here, and drawFrame
     * animates steps 1-3 by its new value. beginMove starts at step 1 when cards are already held,
     * which skips the lift.
     */
    public final void stepMove() {
        switch (moveMode++) {
            case 0:
                blinkPhase = 0;
                if (currentPile < 7) {
                    selectPile(true);
                } else if (currentPile == 8) {
                    selectWaste(true);
                } else {
                    selectTop();
                }
                break;

            case 1:
                // Slide from sourcePile to destPile over three frames; a move back to the same
                // pile skips straight to the drop check.
                originX = 3;
                lastSelected = sourcePile;
                selectedPile = destPile;
                if (lastSelected != selectedPile) {
                    break;
                }
                moveMode++;
                // fall through

            case 2:
                tryMoveTo();
                break;

            default:
                // Ends the script: the replay ends, the cursor goes to targetPile, and if that
                // pile is empty two synthetic key presses let onKey's navigation find a pile with
                // cards, up then down for a column and down then up for the top row.
                App.gameActive = false;
                if (replaying) {
                    resetTurn();
                }
                App.showScreen(1);
                if (pileCounts[currentPile = targetPile] == 0) {
                    if (currentPile < 7) {
                        onKey(0, 1);
                        onKey(0, 6);
                    } else {
                        onKey(0, 6);
                        onKey(0, 1);
                    }
                }
                flashTimer = 0;
                break;
        }
    }

    /**
     * Turns the top card of currentPile face up, or face down when replaying: it is drawn face up,
     * lifted by selectPile for the flip and counted back by recordMove, so the face-up count rises
     * by one outside a replay and drops by one within it.
     */
    public final void placeCard() {
        moveCount = 1;
        if (!replaying) {
            pileFaceUp[currentPile]++;
        }
        drawCard(screenGraphics, 2 + 18 * currentPile, 28 + Math.max(pileCounts[currentPile] - 2, 0) * 3 + ((topIndex = pileCounts[currentPile] - 1) <= 0 ? 0 : 5), true, false, tableau[currentPile][pileCounts[currentPile] - 1]);
        selectPile(true);
        recordMove();
    }

    /**
     * Checks the held cards against selectedPile: if accepted, the drop starts with originX 2; if
     * not, beginMove sends them back to currentPile. Outside a scripted move it also moves the
     * cursor and plays the accept or reject sound.
     */
    public final void tryMoveTo() {
        boolean direct = !App.gameActive;
        boolean accepted;
        if (accepted = canStack(selectedPile)) {
            lastSelected = selectedPile;
            if (direct) {
                currentPile = selectedPile;
            }
            originX = 2;
        } else {
            beginMove(selectedPile, currentPile, currentPile);
        }
        if (direct) {
            App.playTrack(!accepted ? 2 : 7);
        }
    }

    /**
     * Ends a replay; after undoing a draw or recycle, the waste fan goes back to the size kept in
     * savedCount.
     */
    private void resetTurn() {
        replaying = false;
        moveActive = false;
        if (moveKind == 2 || moveKind == 1) {
            pileFaceUp[8] = savedFaceUp = savedCount;
        }
    }

    /**
     * Starts a scripted move from from to to, leaving the cursor on after; App.gameActive marks it
     * as scripted, so tryMoveTo stays silent and keeps the cursor where it is.
     */
    private void beginMove(int from, int to, int after) {
        sourcePile = from;
        currentPile = from;
        destPile = to;
        targetPile = after;
        moveMode = movingCount > 0 ? 1 : 0;
        App.gameActive = true;
        App.showScreen(12);
    }

    /**
     * Draws a card turning over at step t of total onto the canvas through the 19x25 cardImage,
     * over a copy of the board behind it. The width narrows from 16 px toward 8 at mid-turn and
     * widens again, e.g. total 5 gives 16, 13, 10, 9, 12, 16 for t 0-5, while the card rises and
     * its shadow drifts toward the middle of the turn. The back is shown before the midpoint and
     * the lifted cards from tempImage after it.
     */
    private void drawFlip(int x, int y, int t, int total, boolean keep) {
        fanWidth = Math.abs(((t * 8 << 1) / total) % 16 - 16 + 8) + 8;
        boolean mid;
        targetX = x + (15 - fanWidth) / 2 + ((mid = t > total / 2) ? total - t : t) * 0 / total;
        targetY = y + (mid ? total - t : t) * -4 * 2 / total;
        cardGraphics.setClip(0, 0, 19, 25);
        cardGraphics.drawImage(screenImage, -x, -targetY, 0);
        int ox = (mid ? total - t : t) * 3 * 2 / total;
        int oy = (mid ? total - t : t) * 3 * 2 / total;
        for (int i = 0, px; i < fanWidth; i++) {
            // Column i of the narrowed card samples source column 15 * i / (fanWidth - 1),
            // squeezing 16 px into fanWidth columns; the shadow is drawn first so the card covers
            // it.
            cardGraphics.drawRGB(pixelBuffer, px = 15 * i / (fanWidth - 1), 16, (i + ox + targetX) - x, oy, 1, 21, true);
            cardGraphics.drawRGB(pixelBuffer, 1744 + px, 16, (i + ox + targetX) - x, oy + 21, 1, 1, true);
        }

        for (int i = 0, sx; i < fanWidth; i++) {
            cardGraphics.setClip(sx = targetX - x + i, 0, 1, 22);
            if (mid) {
                drawSlot(cardGraphics, sx - 15 * i / (fanWidth - 1), 0);
            } else {
                drawCard(cardGraphics, sx - 15 * i / (fanWidth - 1), 0, false, false, 0);
            }

        }

        super.canvasGraphics.drawImage(cardImage, x, targetY, 0);
        fanWidth += Math.abs(ox);
        fanHeight = 22 + Math.abs(oy);
        // With keep set, the final face is also painted into the board image when the turn
        // completes.
        if (keep && t >= total) {
            drawSlot(screenGraphics, targetX, targetY);
        }
    }

    /**
     * Shows a column during run selection: when needsRedraw is set it repaints the column's
     * face-up cards into tempImage over the background, with a face-down card peeking 2 px above
     * when cards are hidden and the cards below topIndex in darkened form, then draws the image
     * and its brackets.
     */
    private void drawMoving() {
        int x = 2 + 18 * currentPile;
        int faceUp;
        int hidden;
        int y = 28 + (hidden = pileCounts[currentPile] - (faceUp = pileFaceUp[currentPile])) * 3 + (pileCounts[currentPile] != pileFaceUp[currentPile] ? 2 : 0);
        if (needsRedraw) {
            needsRedraw = false;
            tempGraphics.drawImage(background, -x, -y, 0);
            if (hidden > 0) {
                drawCard(tempGraphics, 0, -2, false, false, 0);
            }
            int i = -1;
            while (++i < faceUp) {
                int yOff = 8 * i;
                int card = tableau[currentPile][hidden + i];
                if (i < topIndex - hidden) {
                    drawCard(tempGraphics, 0, yOff, true, true, card);
                    continue;
                }
                drawCard(tempGraphics, 0, yOff, true, false, card);
            }
        }
        super.canvasGraphics.drawImage(tempImage, x, y, 0);
        drawSelection(x, y, 1, 1);
    }

    /**
     * Draws blinking brackets around the held or chosen cards at (x, y) twice, first a dark copy
     * offset by (extraW, extraH) as a shadow, then the bright one. In state 2 the top edge moves
     * down to the start of the chosen run, and k steps 2, 1, 0, 1 every two frames to pulse the
     * outline inward; drewCard = true hides the cursor arrow.
     */
    private void drawSelection(int x, int y, int extraW, int extraH) {
        boolean isMoving = App.screenState == 2;
        int offset = (moveCount - 1) * 8;
        int j = isMoving ? (pileFaceUp[currentPile] - 1) * 8 - offset : 0;
        int k = Math.abs((blinkPhase++ / 2) % 4 - 2);
        targetX = x - 3;
        targetY = y - 3;
        fanHeight = 28 + offset + j + extraH;
        fanWidth = 22 + extraW;
        int right = fanWidth - 1 - k + targetX;
        int left = 2 + extraW + k + targetX;
        int bottom = fanHeight - 2 - 1 - k + targetY;
        int bottomIn = bottom + 2;
        int top = 2 + extraH + k + j + targetY;
        int topIn = top - 2;
        // Corner brackets: x coordinates first, then y coordinates
        int px[] = {
            right, right - 2, left, left - 2, left - 2, left, right - 2, right,
            bottom, bottomIn, bottomIn, bottom, top, topIn, topIn, top
        };
        canvasGraphics.setColor(0xaa000000);
        int pass = 2;
        while (--pass >= 0) {
            int l = 8;
            while (--l >= 0) {
                int n;
                // Points 0-7 are joined in order and back to 0, giving an outline with cut
                // corners.
                canvasGraphics.drawLine(px[l], px[l + 8], px[n = (l + 1) % 8], px[n + 8]);
            }
            int i = 0;
            do {
                px[i] -= extraW;
            } while (++i < 8);
            do {
                px[i] -= extraH;
            } while (++i < 16);
            canvasGraphics.setColor(0xff00eeff);
        }
        drewCard = true;
    }

    /**
     * Draws the held cards from tempImage at (x, y + 1) and adds their top and bottom edge rows as
     * lines coloured by bit 1 of the first and last held card, red when set and black when clear.
     */
    private void drawSlot(Graphics graphics, int x, int y) {
        graphics.setColor((movingCards[0] & 2) != 0 ? 0xff0000 : 0);
        graphics.drawLine(x + 1, y, x + 14, y);
        graphics.drawImage(tempImage, x, y + 1, 0);
        graphics.setColor((movingCards[moveCount - 1] & 2) != 0 ? 0xff0000 : 0);
        int bottom;
        graphics.drawLine(x + 1, bottom = y + (1 + tempHeight), x + 14, bottom);
    }

    /**
     * Moves the ghost of the held cards from the source pile toward selectedPile as originX counts
     * 3 down to 0, at (source - target) * originX / 3 from the target; column spots are one card
     * below the bottom card and top-row spots 6 px down.
     */
    private void slideToTarget() {
        boolean fromTableau;
        int sx = (fromTableau = lastSelected < 7) ? 2 + 18 * lastSelected : wastePileX[lastSelected - 7] + (lastSelected == 8 ? wasteOffset : 0);
        int sy = fromTableau ? 28 + pileCounts[lastSelected] * 3 + pileFaceUp[lastSelected] * 5 + (pileCounts[lastSelected] != pileFaceUp[lastSelected] ? 2 : 0) : 6;
        boolean toTableau;
        int tx = (toTableau = selectedPile < 7) ? 2 + 18 * selectedPile : wastePileX[selectedPile - 7] + (selectedPile == 8 ? wasteOffset : 0);
        int ty = toTableau ? 28 + pileCounts[selectedPile] * 3 + pileFaceUp[selectedPile] * 5 + (pileCounts[selectedPile] != pileFaceUp[selectedPile] ? 2 : 0) : 6;
        originX = Math.max(--originX, 0);
        drawGhost(-3 + tx + (sx - tx) * originX / 3, 3 + ty + (sy - ty) * originX / 3, 3, 3);
    }

    /**
     * Lowers the ghost onto selectedPile as originX counts down, shrinking the lift and shadow
     * offset 3 * originX / 2 to 0; when originX passes 0 the cards are painted into the board
     * image and committed, the stock is redrawn and the next state starts, with a win also
     * restarting the sparkles.
     */
    private void finishSlide() {
        boolean fromTableau;
        int sx = (fromTableau = lastSelected < 7) ? 2 + 18 * lastSelected : wastePileX[lastSelected - 7] + (lastSelected == 8 ? wasteOffset : 0);
        int sy = fromTableau ? 28 + pileCounts[lastSelected] * 3 + pileFaceUp[lastSelected] * 5 + (pileCounts[lastSelected] != pileFaceUp[lastSelected] ? 2 : 0) : 6;
        boolean toTableau;
        int tx = (toTableau = selectedPile < 7) ? 2 + 18 * selectedPile : wastePileX[selectedPile - 7] + (selectedPile == 8 ? wasteOffset : 0);
        int ty = toTableau ? 28 + pileCounts[selectedPile] * 3 + pileFaceUp[selectedPile] * 5 + (pileCounts[selectedPile] != pileFaceUp[selectedPile] ? 2 : 0) : 1;
        int x1;
        int y1;
        drawGhost(x1 = tx + ((sx - tx) * originX / 3 + -3 * originX / 2), y1 = ty + ((sy - ty) * originX / 3 + 3 * originX / 2), 3 * originX / 2, 3 * originX / 2);
        if (--originX < 0) {
            drawSlot(screenGraphics, x1, y1);
            commitMove(selectedPile);
            if (gameWon) {
                clearCache();
            }
            drawStock(false);
            flashTimer = 0;
            super.canvasGraphics.drawImage(screenImage, 0, 0, 0);
            App.nextScreen();
        }
    }

    /**
     * Draws the held cards at (x, y) with their shadow (dx, dy) lower-right: tempHeight + 1 shadow
     * rows from pixelBuffer plus its edge row, then the brackets, then the cards.
     */
    private void drawGhost(int x, int y, int dx, int dy) {
        int sx;
        int sy;
        canvasGraphics.drawRGB(pixelBuffer, 0, 16, sx = x + dx, sy = y + dy, 16, 1 + tempHeight, true);
        canvasGraphics.drawRGB(pixelBuffer, 1744, 16, sx, sy + tempHeight + 1, 16, 1, true);
        drawSelection(x, y, dx, dy);
        drawSlot(canvasGraphics, x, y);
    }

    /**
     * Animates the lift of the cards just taken by selectPile over originX 0, 1, 2: x shifts left
     * and y down by 3 * originX / 2 (8 * originX / 2 for top-row piles) while the shadow offset
     * grows the same way; after frame 2 the next state starts.
     */
    private void slideWaste() {
        boolean fromPile = currentPile >= 7;
        drawGhost(wasteX + -3 * originX / 2, wasteY + (3 + (fromPile ? 5 : 0)) * originX / 2, 3 * originX / 2, 3 * originX / 2);
        if (++originX > 2) {
            App.nextScreen();
        }
    }
}
