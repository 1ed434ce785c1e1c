/*
 * Puts per-level play counts into a saved position, reopens the statistics form and checks the
 * exact text of its items 1 and 2, including the newline ending item 1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class StatisticsTest {

    @Test
    public void sumsGamesAndSolvedGamesOverAllLevels() throws Exception {
        Phone.start();
        Phone.newGame();
        // Starts from the position the new game saved, so only the plays counts differ.
        Phone.Position p = Phone.Position.saved();
        p.plays = new int[] {3, 1, 0, 2, 1, 0, 0, 1};
        Phone.play(p);
        Phone.toMainMenu();
        Phone.choose("\u0421\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043A\u0430");
        Form form = (Form) Phone.screen("\u0421\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043A\u0430");
        assertEquals("\u0412\u0441\u0435\u0433\u043E:6\n", ((StringItem) form.get(1)).getText());
        assertEquals("\u0420\u0435\u0448\u0435\u043D\u043D\u044B\u0435:2", ((StringItem) form.get(2)).getText());
        // Leaves by the command and waits for the main menu before the test ends.
        Phone.command("\u041D\u0430\u0437\u0430\u0434");
        Phone.mainMenu();
    }
}
