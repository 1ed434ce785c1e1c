/*
 * Walks the help list from the main menu, which must hold four entries. Each entry opens a Form
 * whose first item is a text of over 100 characters. The back command returns to the list and
 * finally to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class HelpTest {

    static final String HELP = "\u041F\u043E\u043C\u043E\u0449\u044C";

    @Test
    public void opensEachPageAndBacksOutToTheMainMenu() {
        Phone.start();
        Phone.choose(HELP);
        List list = (List) Phone.screen(HELP);
        assertEquals(4, list.size());
        for (int i = 0; i < 4; i++) {
            String title = list.getString(i);
            Phone.choose(title);
            Form page = (Form) Phone.screen(title);
            assertTrue(((StringItem) page.get(0)).getText().length() > 100);
            Phone.command("\u041D\u0430\u0437\u0430\u0434");
            Phone.screen(HELP);
        }
        Phone.command("\u041D\u0430\u0437\u0430\u0434");
        Phone.mainMenu();
    }
}
