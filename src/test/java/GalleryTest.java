import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.function.Consumer;

import org.junit.Test;

public class GalleryTest {

    static Object dial(String field) {
        return Phone.get(SafeDialScreen.instance, field);
    }

    static void wheel() {
        Phone.waitFor("wheel", () -> Phone.view() == SafeDialScreen.instance && !SolitaireScreen.galleryRequested
                && !(Boolean) dial("pictureShown") && (Integer) dial("wheelVelocity") == 0);
    }

    static void picture() {
        Phone.waitFor("picture", () -> (Boolean) dial("pictureShown") && SafeDialScreen.instance.originY == 1);
    }

    /** Opens the gallery from the main menu over a dealt game changed by setUp. */
    static void open(Consumer<Phone.Position> setUp) throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.Position p = Phone.Position.saved();
        setUp.accept(p);
        Phone.play(p);
        Phone.toMainMenu();
        Phone.choose("\u0413\u0430\u043B\u0435\u0440\u0435\u044F: \u0410\u043D\u043D\u0430");
        wheel();
    }

    @Test
    public void buysWithCreditsViewsStepsAndClosesToWhereItOpened() throws Exception {
        open(p -> p.score = 350);

        // Picture 0 costs 100: bought, then shown.
        Phone.key(Phone.FIRE);
        picture();
        assertEquals(1, SolitaireScreen.bonusMask);
        assertEquals(250, SolitaireScreen.score);
        Phone.key(Phone.FIRE);
        wheel();

        // Picture 1 costs 200; from it, left steps to the other bought one.
        Phone.key(Phone.RIGHT);
        wheel();
        Phone.key(Phone.FIRE);
        picture();
        assertEquals(3, SolitaireScreen.bonusMask);
        assertEquals(50, SolitaireScreen.score);
        Phone.key(Phone.LEFT);
        picture();
        assertEquals(0, dial("selectedPicture"));
        Phone.key(Phone.FIRE);
        wheel();

        // Picture 2 costs 300, more than the 50 left: not bought.
        Phone.key(Phone.RIGHT);
        wheel();
        Phone.key(Phone.RIGHT);
        wheel();
        Phone.key(Phone.FIRE);
        wheel();
        assertEquals(3, SolitaireScreen.bonusMask);
        assertEquals(50, SolitaireScreen.score);

        // Opened from the main menu, it closes to the main menu; opened with * in play, to the board.
        Phone.key(42);
        assertSame(Phone.mainMenu(), Phone.current());
        Phone.choose(ContinueTest.CONTINUE);
        Phone.waitFor("board", () -> Phone.view() == SolitaireScreen.current && App.screenState == 1);
        Phone.key(42);
        wheel();
        Phone.key(42);
        Phone.waitFor("board", () -> Phone.view() == SolitaireScreen.current);
    }
}
