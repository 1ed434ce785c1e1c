import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SeventhPictureTest {

    @Test
    public void onceAllSixAreBoughtTheWheelHasASeventhPicture() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.Position p = Phone.Position.saved();
        p.bonusMask = 63;
        p.lastBonus = 5;
        Phone.play(p);
        Phone.toMainMenu();
        Phone.choose("\u0413\u0430\u043B\u0435\u0440\u0435\u044F: \u0410\u043D\u043D\u0430");
        GalleryTest.wheel();
        assertEquals(7, GalleryTest.dial("symbolCount"));

        Phone.key(Phone.RIGHT);
        GalleryTest.wheel();
        Phone.key(Phone.FIRE);
        GalleryTest.picture();
        assertTrue((Boolean) GalleryTest.dial("specialFace"));
        assertEquals(6, SolitaireScreen.lastBonus);
    }
}
