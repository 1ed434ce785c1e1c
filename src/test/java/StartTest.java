import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadsWithAProgressBarThenPlaysTheIntroThenShowsTheMainMenu() {
        Phone.boot();
        // All 40 loading steps of /0 were counted on the bar, and the intro is still on screen.
        assertEquals(40, SafeDialScreen.loadProgress);
        assertSame(SafeDialScreen.instance, Phone.view());

        List menu = Phone.mainMenu();
        // The intro ran through all three of its steps before the menu came.
        assertEquals(3, Phone.get(SafeDialScreen.instance, "step"));
        ArrayList<String> entries = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) entries.add(menu.getString(i));
        // No saved game: no Continue; no /pku: no Online entry.
        assertEquals(Arrays.asList("\u041D\u043E\u0432\u0430\u044F \u0438\u0433\u0440\u0430",
                "\u0413\u0430\u043B\u0435\u0440\u0435\u044F: \u0410\u043D\u043D\u0430",
                "\u0421\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043A\u0430", "\u041E\u043F\u0446\u0438\u0438",
                "\u041F\u043E\u043C\u043E\u0449\u044C", "\u0418\u043D\u0444\u043E"), entries);
    }
}
