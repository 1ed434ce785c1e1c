import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class InGameMenuTest {

    static void menuSettled(boolean open) {
        Phone.waitFor("menu", () -> (Boolean) Phone.get(SolitaireScreen.current, "menuOpen") == open
                && (Integer) Phone.get(SolitaireScreen.current, "menuTimer") == 0
                && (Integer) Phone.get(SolitaireScreen.current, "menuAnimTimer") == 0);
    }

    static void key(int code) {
        Phone.key(code);
        menuSettled(true);
    }

    @Test
    public void rightSoftKeyMenuContinuesOpensTheGalleryRedealsAndLeavesForTheMainMenu() throws Exception {
        Phone.start();
        Phone.newGame();

        // Continue closes the menu over the same deal.
        key(Phone.RIGHT_SOFT);
        Phone.key(Phone.FIRE);
        menuSettled(false);
        assertEquals(1, App.screenState);
        assertEquals(1, SolitaireScreen.levelPlays[0]);

        // The gallery entry opens the gallery, and closing it comes back to this menu.
        key(Phone.RIGHT_SOFT);
        key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        GalleryTest.wheel();
        Phone.key(42);
        Phone.waitFor("board", () -> Phone.view() == SolitaireScreen.current);
        menuSettled(true);

        // New deal, answered yes.
        key(Phone.RIGHT);
        key(Phone.RIGHT);
        key(Phone.FIRE);
        key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.waitFor("new deal", () -> SolitaireScreen.levelPlays[0] == 2 && App.screenState == 1);
        assertEquals(-104, SolitaireScreen.score);

        // The right soft key again moves to the last entry, the main menu.
        key(Phone.RIGHT_SOFT);
        key(Phone.RIGHT_SOFT);
        Phone.key(Phone.FIRE);
        assertSame(Phone.mainMenu(), Phone.current());
    }
}
