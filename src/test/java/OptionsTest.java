/*
 * Drives the options Form during a game. Changing the mode item first puts up a warning: Back
 * leaves the form and the level as they were, while yes switches the level. The other four items
 * set music, effects, volume and hints when the form is left. Continue then deals afresh at the
 * new level, on the second board background.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OptionsTest {

    static final String OPTIONS = "\u041E\u043F\u0446\u0438\u0438", WARNING = "\u0412\u043D\u0438\u043C\u0430\u043D\u0438\u0435!";

    static Form options() {
        Form form = (Form) Phone.screen(OPTIONS);
        // The form's watch thread takes the shown type and difficulty first.
        Phone.pause(300);
        return form;
    }

    static ChoiceGroup choice(Form form, int item) {
        return (ChoiceGroup) form.get(item);
    }

    @Test
    public void modeChangeAsksDuringAGameAndBackKeepsTheOtherOptions() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.toMainMenu();
        Phone.choose(OPTIONS);

        // Draw 3 asked about, answered Back: the form comes back as it was.
        choice(options(), 1).setSelectedIndex(1, true);
        Phone.screen(WARNING);
        Phone.command("\u041D\u0430\u0437\u0430\u0434");
        Form form = options();
        // Item 1 back at index 0 and levelIndex still 0 show that Back undid the Draw 3 choice.
        assertEquals(0, choice(form, 1).getSelectedIndex());
        assertEquals(0, SolitaireScreen.levelIndex);

        // Vegas asked about, answered yes.
        choice(form, 0).setSelectedIndex(1, true);
        Phone.screen(WARNING);
        Phone.command("\u0414\u0430");
        form = options();
        assertEquals(2, SolitaireScreen.levelIndex);

        choice(form, 2).setSelectedIndex(1, true);
        choice(form, 3).setSelectedIndex(1, true);
        ((Gauge) form.get(4)).setValue(3);
        choice(form, 5).setSelectedIndex(1, true);
        // The music, effects, volume and hint settings are checked only after Back leaves the
        // form, the point where they are taken.
        Phone.command("\u041D\u0430\u0437\u0430\u0434");
        Phone.mainMenu();
        assertFalse(App.musicOn);
        assertFalse(App.sfxOn);
        assertEquals(3, App.volume);
        assertFalse(App.hintsEnabled);

        // Continue deals afresh at the Vegas level, on the second board background.
        Phone.choose(ContinueTest.CONTINUE);
        // levelPlays[2] reaching 1 shows the deal was counted at the Vegas level. levelPlays[0]
        // still at 1 below shows the earlier level's count is kept.
        Phone.waitFor("new deal", () -> SolitaireScreen.levelPlays[2] == 1 && App.screenState == 1);
        // Reads just the top-left pixel; masking with 0xFFFFFF drops its alpha before the colour
        // is compared.
        int[] pixel = new int[1];
        ((Image) Phone.get(SolitaireScreen.current, "background")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x004818, pixel[0] & 0xFFFFFF); // the pack's second background
        assertEquals(1, SolitaireScreen.levelPlays[0]);
    }
}
