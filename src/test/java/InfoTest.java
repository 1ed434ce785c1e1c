import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class InfoTest {

    static void info() {
        Phone.choose("\u0418\u043D\u0444\u043E");
        // The second Info step holds picture 2 until a key.
        Phone.waitFor("info picture", () -> Phone.view() == SafeDialScreen.instance
                && (Integer) Phone.get(SafeDialScreen.instance, "step") == 1 && SafeDialScreen.fadeState == 2);
        assertEquals(1, SafeDialScreen.instance.originY);
        Phone.key(Phone.FIRE);
        assertSame(Phone.mainMenu(), Phone.current());
    }

    @Test
    public void showsTheInfoPicturesThenTheMainMenuWithAndWithoutContinue() {
        Phone.start();
        info();
        // With Continue on top every entry moves down one; Info is still Info.
        Phone.newGame();
        assertEquals(ContinueTest.CONTINUE, Phone.toMainMenu().getString(0));
        info();
    }
}
